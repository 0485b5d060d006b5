/*
 * Stand-in for the client library's XA request, which can't be had here: one XA verb for a branch
 * (1 start, 2 resume, 3 join, 7 prepare, 8 one-phase commit, 9 two-phase commit, 10 rollback,
 * 11 forget) or a recover (12), and the XA return code and recovered xids that come back.
 */
package com.ibm.ctg.client;

import com.ibm.ctg.util.CTGXid;

import javax.transaction.xa.Xid;

public final class XARequest {

  private final int type;
  private final CTGXid xid;
  private int xaRc;
  private Xid[] recovered = new Xid[0];

  public XARequest(int type, CTGXid xid) {
    this.type = type;
    this.xid = xid;
  }

  public XARequest(int type) {
    this(type, null);
  }

  public int getType() {
    return type;
  }

  public CTGXid getXid() {
    return xid;
  }

  public int getXa_rc() {
    return xaRc;
  }

  public void setXa_rc(int xaRc) {
    this.xaRc = xaRc;
  }

  public Xid[] getRecoveredXids() {
    return recovered;
  }

  public void setRecoveredXids(Xid[] recovered) {
    this.recovered = recovered;
  }
}

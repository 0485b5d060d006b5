/*
 * Stand-in for the client library's Xid, which can't be had here: a copy of a transaction branch
 * id that equals any Xid with the same format id, global id and branch qualifier.
 */
package com.ibm.ctg.util;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

public final class CTGXid implements Xid, Serializable {

  private static final long serialVersionUID = 1L;

  private final int formatId;
  private final byte[] globalId;
  private final byte[] branchQualifier;

  public CTGXid(Xid xid) {
    formatId = xid.getFormatId();
    globalId = xid.getGlobalTransactionId().clone();
    branchQualifier = xid.getBranchQualifier().clone();
  }

  public int getFormatId() {
    return formatId;
  }

  public byte[] getGlobalTransactionId() {
    return globalId.clone();
  }

  public byte[] getBranchQualifier() {
    return branchQualifier.clone();
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Xid)) {
      return false;
    }
    Xid xid = (Xid) other;
    return formatId == xid.getFormatId()
        && Arrays.equals(globalId, xid.getGlobalTransactionId())
        && Arrays.equals(branchQualifier, xid.getBranchQualifier());
  }

  @Override
  public int hashCode() {
    return 31 * Arrays.hashCode(globalId) + Arrays.hashCode(branchQualifier);
  }

  @Override
  public String toString() {
    return formatId + ":" + Arrays.toString(globalId) + ":" + Arrays.toString(branchQualifier);
  }
}

package com.ibm.jakarta.connector2.cics;

import com.ibm.ctg.client.XARequest;
import com.ibm.ctg.util.CTGXid;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public final class SPIXAResource
    implements XAResource {

  static final String copyright_notice =
    "Licensed Materials - Property of Acme Systems 5724-I81,5655-Y20 " +
    "(c) Copyright Acme Systems 2000, 2020 All Rights Reserved. US " +
    "Government Users Restricted Rights - Use, duplication or disclosure " +
    "restricted by GSA ADP Schedule Contract with Acme Systems.";

  public static final String CLASS_VERSION =
    "@(#) java/com/ibm/connector2/cics/SPIXAResource.java, client_java, c000 1.19 06/06/17 11:11:13";

  private ECIManagedConnection ivConn = null;
  private CTGXid               currentXid = null;

  /**
   * The start method is an implementation of the JTA XAResource start method.
   */
  @Override
  public void start(Xid xid, int flags) throws XAException {
    // Start is called again from end in transaction mode 0, so a trace here may belong to that
    // nested call.
    getManagedConnection().getLogHelper().traceEntry(this,
                                                     "start()",
                                                     "flags=" + Integer.
                                                     toString(flags));
    traceXid(xid);

    XARequest request;
    CTGXid _xid = new CTGXid(xid);

    //ERRORHANDLING  check that flags are valid combination
    switch (flags) {
      case XAResource.TMNOFLAGS:
        request = new XARequest(1, _xid);
        break;
      case XAResource.TMJOIN:
        request = new XARequest(3, _xid);
        break;
      case XAResource.TMRESUME:
        request = new XARequest(2, _xid);
        break;
      default:
        XAException xae = new XAException(CICSMessageHelper.getString(
            "ECI_TRAN_XA_INVALID_FLAG"));
        xae.errorCode = XAException.XAER_INVAL;
        getManagedConnection().getLogHelper().traceEx(this, xae);
        throw xae;
    }

    // beginXA comes before the request flows. If the flow fails, endXA undoes it and the original
    // XAException is rethrown; a failure inside that cleanup is only traced.
    getManagedConnection().beginXA();

    try {
      getManagedConnection().flowXARequest(request);
      // The xid is recorded only after the request flows successfully, so end compares against a
      // started branch.
      setCurrentXid(_xid);
    } catch (XAException xae){
      try{
        getManagedConnection().endXA();
      } catch (XAException xae2){
        getManagedConnection().getLogHelper().traceEx(this, xae2);
      }

      throw xae;
    }

    getManagedConnection().getLogHelper().traceExit(this, "start()", null);
  }

  /**
   * The end method for the JTA
   */
  @Override
  public void end(Xid xid, int flags) throws XAException {
    getManagedConnection().getLogHelper().traceEntry(this,
                                                     "end()",
                                                     "flags=" + Integer.
                                                     toString(flags));
    traceXid(xid);

    //ERRORHANDLING  need to check that flags are legal for JTA

    //Check supplied xid matches the current xid
    if (!getCurrentXid().equals(xid)){
     XAException xae = new XAException(CICSMessageHelper.getString("ECI_TRAN_XA_XID_INVALID"));
     xae.errorCode = XAException.XAER_INVAL;
     getManagedConnection().getLogHelper().traceEx(this, xae);
     throw xae;
    }

    switch (flags) {

      case XAResource.TMSUCCESS:
        //In transaction mode 0 a start is issued before the transaction is ended
        if (getManagedConnection().getTranMode() == ECIManagedConnection.NO_TRAN) {
          start(xid, XAResource.TMRESUME);
          getManagedConnection().endXA();
        } else {
          getManagedConnection().endXA();
        }
        break;

      default:
        getManagedConnection().endXA();
        break;
    }

    getManagedConnection().getLogHelper().traceExit(this, "end()", null);
  }

  /**
   * This method implements the JTA XAResource prepare method.
   */
  @Override
  public int prepare(Xid xid) throws XAException {
    getManagedConnection().getLogHelper().traceEntry(this, "prepare()", null);
    traceXid(xid);

    XARequest request = new XARequest(7,
                                      new CTGXid(xid));

    getManagedConnection().flowXARequest(request);
    getManagedConnection().getLogHelper().traceExit(this,
        "prepare()", Integer.toString(request.getXa_rc()));

    // The branch is no longer current after prepare, even if the returned xa_rc reports a failure.
    setCurrentXid(null);

    return request.getXa_rc();
  }

  /**
   * The commit method for the JTA.
   */
  @Override
  public void commit(Xid xid, boolean onePhase) throws XAException {
    getManagedConnection().getLogHelper().traceEntry(this,
                                                     "commit()",
                                                     "onePhase=" + Boolean.toString(onePhase));
    traceXid(xid);

    XARequest request;

    // One-phase and two-phase commits use different request types on the same xid.
    if (onePhase) {
      request = new XARequest(8,
                              new CTGXid(xid));
    } else {
      request = new XARequest(9,
                              new CTGXid(xid));
    }

    getManagedConnection().flowXARequest(request);
    getManagedConnection().getLogHelper().traceExit(this, "commit()", null);
  }

  /**
   * Rolls back the work done on behalf of the transaction branch.
   */
  @Override
  public void rollback(Xid xid) throws XAException {
    getManagedConnection().getLogHelper().traceEntry(this, "rollback()", null);
    traceXid(xid);

    XARequest request = new XARequest(10,
                                      new CTGXid(xid));

    getManagedConnection().flowXARequest(request);
    getManagedConnection().getLogHelper().traceExit(this, "rollback()", null);
  }

  /**
   * The forget method provided by JTA.
   */
  @Override
  public void forget(Xid xid) throws XAException {
    getManagedConnection().getLogHelper().traceEntry(this, "forget()", null);
    traceXid(xid);

    XARequest request = new XARequest(11,
                                      new CTGXid(xid));

    getManagedConnection().flowXARequest(request);
    getManagedConnection().getLogHelper().traceExit(this, "forget()", null);
  }

  /**
   * The recover method which recovers any in-doubt transactions.
   */
  @Override
  public Xid[] recover(int flags) throws XAException {
    getManagedConnection().getLogHelper().traceEntry(this,
                                                     "recover()",
                                                     "flags=" + Integer.
                                                     toString(flags));

    XARequest request;
    Xid[] xidList = null;

    //Only TMSTARTRSCAN flows a recover request; otherwise an empty list is returned

    int f = (flags & TMSTARTRSCAN);

    if (TMSTARTRSCAN == f) {
      request = new XARequest(12);
      getManagedConnection().flowXARequest(request);
      xidList = request.getRecoveredXids();
    } else {
      xidList = new Xid[0];
    }

    getManagedConnection().getLogHelper().traceExit(this,
        "recover()", "number of xids returned=" + xidList.length);

    return xidList;
  }

  /**
   * Always returns false.
   */
  @Override
  public boolean isSameRM(XAResource res) {
    // Returning false keeps the transaction manager from joining branches across two instances of
    // this resource.
    return false;
  }

  /**
   * Basic support just returns 0.
    */
  @Override
  public int getTransactionTimeout() {
    return 0;
  }

  /**
   * Timeouts are not supported so return false.
   */
  @Override
  public boolean setTransactionTimeout(int timeout) {
    // Returns false to signal that the timeout was not applied.
    return false;
  }

  CTGXid getCurrentXid(){
    return currentXid;
  }

  private void setCurrentXid(CTGXid xid){
    currentXid = xid;
  }


  //--------------------------------------------------
  // Methods that do not comply with the other
  // JCA contracts, but are specific to making our ECI
  // implementation work properly
  //--------------------------------------------------

  void setManagedConnection(ECIManagedConnection conn){
    ivConn = conn;
  }


  private ECIManagedConnection getManagedConnection() {
    return ivConn;
  }

  /**
   * Utility method to trace the current xid if the trace level is over 2 then all detail is returned. Otherwise tranId
   * is returned when trace level is 2. The method does nothing for lower levels.
   */
  private void traceXid(Xid xid){
    // Trace level 2 logs only the global id, and levels above 2 also log the branch qualifier and
    // format id. Lower levels log nothing.
    if(getManagedConnection().getLogHelper().getRealTraceLevel() > 2){
      getManagedConnection().getLogHelper().traceHex(this, xid.getGlobalTransactionId(),"GlobalTransactionId : ");
      getManagedConnection().getLogHelper().traceHex(this, xid.getBranchQualifier(), "BranchQualifier : ");
      getManagedConnection().getLogHelper().traceDebug(this, "Format id : " + xid.getFormatId());
    } else if (getManagedConnection().getLogHelper().getRealTraceLevel() == 2){
      getManagedConnection().getLogHelper().traceHex(this, xid.getGlobalTransactionId(),"GlobalTransactionId : ");
    }
  }
}

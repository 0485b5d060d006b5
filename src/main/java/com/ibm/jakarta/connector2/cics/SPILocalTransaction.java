package com.ibm.jakarta.connector2.cics;

import com.ibm.ctg.client.ProgramRequest;

import jakarta.resource.ResourceException;
import jakarta.resource.spi.CommException;
import jakarta.resource.spi.ConnectionEvent;
import jakarta.resource.spi.LocalTransaction;
import jakarta.resource.spi.LocalTransactionException;

/**
 * The SPILocalTransaction provides the implementation of the local transaction
 * support. The CCI begin, commit and rollback methods fire a specific local
 * transaction event to any listeners. SPILocalTransactions are always associated
 * with a ManagedConnection and act upon the physical transactional resource.
 * The ConnectionEventListeners use the fired events to simply monitor the
 * transaction state.
 *
 */
public final class SPILocalTransaction
    implements LocalTransaction {

  static final String copyright_notice =
    "Licensed Materials - Property of Acme Systems 5724-I81,5655-Y20 " +
    "(c) Copyright Acme Systems 2000, 2016 All Rights Reserved. US " +
    "Government Users Restricted Rights - Use, duplication or disclosure " +
    "restricted by GSA ADP Schedule Contract with Acme Systems.";

  public static final String CLASS_VERSION =
    "%Z% %W% %I% %E% %U%";

  private ECIManagedConnection ivConn;
  private CICSConnection       connHandle;
  /**
   * Events are fired only while this flag is set. This keeps container-driven transactions from
   * raising the CCI local transaction events.
   */
  private boolean cciTxn = false;  // Only set to true is beginned by the API - not container.

  /**
   * The constructor.
   */
  SPILocalTransaction(ECIManagedConnection mc){
    ivConn = mc;
  }

  SPILocalTransaction(){
    //Nothing to do
  }

  void setManagedConnection(ECIManagedConnection mc){
    ivConn = mc;
  }

  /**
   * The method to retrieve the associated ECIManagedConnection instance that
   * this LocalTransaction instance is related to.
   */
  ECIManagedConnection getManagedConnection() {
    return ivConn;
  }

  /**
   * The begin method for the local transaction. This method
   * simply invokes the begin method of the managed connection
   * local transaction.
   */
  public void begin() throws ResourceException {
    ivConn.getLogHelper().traceEntry(this, "begin()", null);
    // The value passed to beginLocal differs from the one used by cciBegin (2 here, 3 there), so
    // the two entry points stay distinguishable to the managed connection.
    ivConn.beginLocal(2);
    ivConn.getLogHelper().traceExit(this, "begin()", null);
  }

  /**
   * The begin method for the CCI API. Raises the local transaction started
   * event.
   */
  void cciBegin() throws ResourceException {
    ivConn.getLogHelper().traceEntry(this, "cciBegin()", null);
    CICSConnection conn = getConnection();
    // A closed or missing handle is rejected before beginLocal, so no transaction is started for
    // it.
    if(conn == null || conn.isClosed()){
      throw new LocalTransactionException(CICSMessageHelper.getString("ECI_TRAN_BGN_CONN_CLOSED"));
    } else {
      ivConn.beginLocal(3);
      cciTxn = true;
      // The flag is set before the event fires, so a later commit or rollback will raise the
      // matching end event.
      ivConn.fireEvent(ConnectionEvent.LOCAL_TRANSACTION_STARTED,null);
      ivConn.getLogHelper().traceExit(this, "cciBegin()", null);
    }
  }

  /**
   * The commit method for the local transaction. This method
   * simply ends the local transaction on the managed connection
   * with a commit.
   */
  public void commit() throws ResourceException {
    // Clearing the flag first makes the shared commit path fire no event for a container-driven
    // commit.
    cciTxn = false;
    cciCommit();
  }

  /**
   * The commit method for the CCI API. Raises the appropriate event.
   */
  void cciCommit() throws ResourceException {
    ivConn.getLogHelper().traceEntry(this, "commit()", null);
    int rc;

    try {
      // The second argument is the same fixed value in both commit and rollback.
      rc = ivConn.endLocal(1, -12345);
    } catch (LocalTransactionNotStartedException ltnse){
      //If a transaction was not started we simply pass up this exception.
      throw ltnse;
    } catch (LocalTransactionException lte) {
      // Failures other than "not started" leave the outcome unknown. The connection is flagged
      // dirty before rethrowing, so it is not reused as clean.
      ivConn.getLogHelper().traceEx(this, lte);
      //If an LE is received we're likely to be in an unknown state
      cciTxn = false;
      ivConn.getLogHelper().traceDebug(this, "Failed to commit, connection is likely to be dirty");
      ivConn.setDirty(true);
      throw lte;
    } catch (CommException ce){
      ivConn.getLogHelper().traceDebug(this, "CommException received, connection is likely to be dirty");
      cciTxn = false;
      ivConn.setDirty(true);
      throw ce;
    }

    //ERRORHANDLING  check for errors

    // -30: the commit failed and the work was rolled back
    if (rc == ProgramRequest.ERR_ROLLED_BACK) {
      if (cciTxn){
        ivConn.fireEvent(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK,null);
        cciTxn = false;
      }
      throw new LocalTransactionException(CICSMessageHelper.getString("ECI_TRAN_COMMIT_FAIL_ROLLBACK"), "LTE4");
    } else if (rc != 0){
      if (cciTxn){
        ivConn.fireEvent(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK,null);
        cciTxn = false;
      }
      throw new LocalTransactionException(CICSMessageHelper.getString("ECI_TRAN_ENDED_UNKNOWN_COMMIT"), Integer.toString(rc));
    } else {
      if (cciTxn){
        ivConn.fireEvent(ConnectionEvent.LOCAL_TRANSACTION_COMMITTED,null);
        cciTxn = false;
      }
      ivConn.getLogHelper().traceExit(this, "commit()", null);
    }
  }

  /**
   * The rollback method for the local transaction. This method
   * simply ends the local transaction on the managed connection
   * with a rollback.
   */
  public void rollback() throws ResourceException {
    // Clearing the flag first suppresses events for container-driven rollbacks.
    cciTxn = false;
    cciRollback();
  }

  /**
   * The rollback method for the CCI API. Raises the appropriate event.
   */
  void cciRollback() throws ResourceException {
    ivConn.getLogHelper().traceEntry(this, "rollback()", null);
    int rc;

    try {
      rc = ivConn.endLocal(2, -12345);
    } catch (LocalTransactionNotStartedException ltnse){
      //If a transaction was not started we simply pass up this exception.
      throw ltnse;
    } catch (LocalTransactionException lte) {
      ivConn.getLogHelper().traceEx(this, lte);
      //If an LE is received we're likely to be in an unknown state
      cciTxn = false;
      ivConn.getLogHelper().traceDebug(this, "Failed to rollback, connection is likely to be dirty");
      ivConn.setDirty(true);
      throw lte;
    } catch (CommException ce){
      ivConn.getLogHelper().traceDebug(this, "CommException received, connection is likely to be dirty");
      cciTxn = false;
      ivConn.setDirty(true);
      throw ce;
    }

    // The rolled-back event fires whatever rc is, because the transaction is ended either way.
    if (cciTxn){
      ivConn.fireEvent(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK,null);
      cciTxn = false;
    }
    //ERRORHANDLING  check for errors
    if (rc != 0){
      throw new LocalTransactionException(CICSMessageHelper.getString("ECI_TRAN_ENDED_UNKNOWN_ROLLBACK"), Integer.toString(rc));
    } else {
      ivConn.getLogHelper().traceExit(this, "rollback()", null);
    }
  }

  /**
   * Flags whether the underlying LocalTransaction has been
   * started through the CCI interface
   */
  void setCciTxn(boolean value){
    cciTxn = value;
  }

  /**
   * Allows access to the connection handle that created the local transaction.  This should only be
   * set for LocalTransaction associated with a CICSConnection handle.
   */
  CICSConnection getConnection(){
    return connHandle;
  }

  void setConnection(CICSConnection conn){
    connHandle = conn;
  }

}

/*
 * Gives CCI clients begin, commit and rollback for a local transaction by forwarding each call to
 * the SPILocalTransaction of the connection's managed connection, with interaction-metrics
 * reporting around it. Each method takes the first connection event listener, asks it for a
 * context token before the work, and reports a good status with that token afterwards, both inside
 * privileged blocks. begin is the only place where the SPI transaction is fetched and bound to
 * this connection, so it must run before commit or rollback. setLog must be called before any of
 * them, because every method traces without checking.
 */
package com.ibm.jakarta.connector2.cics;

import jakarta.resource.ResourceException;
import jakarta.resource.cci.LocalTransaction;
import jakarta.resource.spi.ConnectionEventListener;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Implements the<code> jakarta.resource.cci.LocalTransaction</code> interface. This class allows a
 * client to begin, commit, and rollback local transactions.
 * <br><br>
 * The CCILocalTransaction class utilizes the SPILocalTransaction class
 * to do its work.
 */
public final class CCILocalTransaction implements LocalTransaction {

  static final String copyright_notice = "Licensed Materials - Property of Example Vendor Inc. 5724-I81,5655-Y20 (c) Copyright Example Vendor Inc. 2000, 2012 All Rights Reserved."
      + " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
  /** Version Information */
  public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%"; //$NON-NLS-1$

  /**
   * The logging utility associated with this class
   */
  private CICSLogHelper log;

  /**
   * The underlying SPI LocalTransaction
   */
  private SPILocalTransaction spiTxn;

  /**
   * The linked connection.
   */
  private ECIConnection conn;

  /**
   * Created with its connection only; the SPI transaction is not looked up until begin.
   */
  CCILocalTransaction(ECIConnection conn) {
    this.conn = conn;
  }

  /**
   * Get the connection instance which is associated with this local transaction.
   */
  ECIConnection getConnection() {
    return this.conn;
  }

  /**
   * Set the log utility for this class
   * @param log The logging utility associated with this class
   */
  void setLog(CICSLogHelper log) {
    this.log = log;
  }

  /**
   * This begins a new transaction.
   * @exception jakarta.resource.ResourceException
   */
  public void begin() throws ResourceException {
    log.traceEntry(this, "begin()", null); //$NON-NLS-1$

    // One-element arrays let the anonymous PrivilegedAction classes below fill in and read these
    // values, because captured locals must be effectively final.
    final Object[] ctxTokens = new Object[1];
    final ConnectionEventListener[] events = new ConnectionEventListener[1];
    ArrayList listeners = getConnection().getManagedConnection().listeners;
    // Only the first listener is used for metrics. With no listeners, both slots stay null and the
    // reporting block after the SPI call skips its work.
    if (listeners.size() > 0) {
      events[0] = (ConnectionEventListener) listeners.get(0);
      // doPrivileged runs the metrics calls with this code's own permissions rather than those of
      // the calling application. The returned token is null when metrics are disabled for the
      // listener.
      ctxTokens[0] = AccessController.doPrivileged(new PrivilegedAction<Object>() {
        public Object run() {
          if (InteractionMetricsHelper.isInteractionMetricsEnabled(events[0])) {
            // getClass() here is called on the anonymous action, so the name reported is that of
            // the inner class.
            String[] methodInfo = new String[]{getClass().getName(), "public void begin();"};//$NON-NLS-1$
            return InteractionMetricsHelper.preInteraction(events[0], methodInfo);
          }
          return null;
        }
      });
    }

    // Get the managed connection which is doing the work
    ECIManagedConnection mc = (ECIManagedConnection) conn.getManagedConnection();
    // The SPI transaction is fetched fresh on each begin and kept in the field for the later
    // commit or rollback on this object.
    spiTxn = (SPILocalTransaction) mc.getLocalTransaction();
    // begin is refused when the SPI transaction is still tied to a different managed connection
    // and getTranMode() is non-zero. With a mode of 0 it is simply rebound below.
    if ((mc != spiTxn.getManagedConnection()) && (mc.getTranMode() != ECIManagedConnection.NO_TRAN)) {
      log.traceDebug(this,
          "Transaction has begun, but Connection is linked to (" + mc.toString()
              + ") and SPITxn linked to (" + spiTxn.getManagedConnection().toString() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

      throw new ResourceException(CICSMessageHelper.getString("FRAME_MGDCON_DIRTY"));
    }
    // Rebinding happens before cciBegin, so the SPI transaction works against this connection even
    // if it was last linked to another.
    spiTxn.setConnection(conn);
    spiTxn.setManagedConnection(mc);
    log.traceDebug(this, "Bound CCILocalTransaction to ManagedConnection(" + mc.toString() //$NON-NLS-1$
        + ") and SPILocalTransaction(" + spiTxn.toString() + ")"); //$NON-NLS-1$ //$NON-NLS-2$

    // If cciBegin throws, begin exits before the reporting block, so a token from preInteraction
    // gets no matching post-interaction report.
    spiTxn.cciBegin();
    final CICSResourceAdapterMetaData metaData = (CICSResourceAdapterMetaData) (getConnection().getConnectionFactory()).getMetaData();
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {
        // The status is always RM_ARM_GOOD because this block is reached only when the SPI call
        // returned normally.
        if (events[0] != null && InteractionMetricsHelper.isInteractionMetricsEnabled(events[0])) {
          int tranDetailLevel = InteractionMetricsHelper.getTranDetailLevel(events[0]);
          int status = InteractionMetricsHelper.RM_ARM_GOOD;
          // If we are in "Perf" mode, we only return performance and
          // status info
          if (tranDetailLevel == InteractionMetricsHelper.TRAN_DETAIL_LEVEL_PERF)
            InteractionMetricsHelper.postInteration(events[0], ctxTokens[0], status);
          else {
            // At any detail level other than performance, properties built from the adapter
            // metadata are sent along with the report.
            Properties props = InteractionMetricsHelper.createDetailInfo(tranDetailLevel, metaData);
            InteractionMetricsHelper.postInteration(events[0], ctxTokens[0], status, props);
          }
        }
        return null;
      }
    });

    log.traceExit(this, "begin()", null); //$NON-NLS-1$
  }

  /**
   * This commits the local transaction.
   * @exception jakarta.resource.ResourceException
   */
  public void commit() throws ResourceException {
    log.traceEntry(this, "commit()", null); //$NON-NLS-1$

    final Object[] ctxTokens = new Object[1];
    final ConnectionEventListener[] events = new ConnectionEventListener[1];
    ArrayList listeners = getConnection().getManagedConnection().listeners;
    if (listeners.size() > 0) {
      events[0] = (ConnectionEventListener) listeners.get(0);
      ctxTokens[0] = AccessController.doPrivileged(new PrivilegedAction<Object>() {
        public Object run() {
          if (InteractionMetricsHelper.isInteractionMetricsEnabled(events[0])) {
            String[] methodInfo = new String[]{getClass().getName(), "public void commit();"};//$NON-NLS-1$
            return InteractionMetricsHelper.preInteraction(events[0], methodInfo);
          }
          return null;
        }
      });
    }

    // spiTxn is assigned only in begin, so commit on an object whose begin never ran fails on a
    // null reference.
    spiTxn.cciCommit();
    final CICSResourceAdapterMetaData metaData = (CICSResourceAdapterMetaData) (getConnection().getConnectionFactory()).getMetaData();
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {
        if (events[0] != null && InteractionMetricsHelper.isInteractionMetricsEnabled(events[0])) {
          int tranDetailLevel = InteractionMetricsHelper.getTranDetailLevel(events[0]);
          int status = InteractionMetricsHelper.RM_ARM_GOOD;
          // If we are in "Perf" mode, we only return performance and
          // status info
          if (tranDetailLevel == InteractionMetricsHelper.TRAN_DETAIL_LEVEL_PERF)
            InteractionMetricsHelper.postInteration(events[0], ctxTokens[0], status);
          else {
            Properties props = InteractionMetricsHelper.createDetailInfo(tranDetailLevel, metaData);
            InteractionMetricsHelper.postInteration(events[0], ctxTokens[0], status, props);
          }
        }
        return null;
      }
    });

    log.traceExit(this, "commit()", null); //$NON-NLS-1$
  }

  /**
   * This rolls back the local transaction.
   * @exception jakarta.resource.ResourceException
   */
  public void rollback() throws ResourceException {
    log.traceEntry(this, "rollback()", null); //$NON-NLS-1$

    final Object[] ctxTokens = new Object[1];
    final ConnectionEventListener[] events = new ConnectionEventListener[1];
    ArrayList listeners = getConnection().getManagedConnection().listeners;
    if (listeners.size() > 0) {
      events[0] = (ConnectionEventListener) listeners.get(0);
      ctxTokens[0] = AccessController.doPrivileged(new PrivilegedAction<Object>() {
        public Object run() {
          if (InteractionMetricsHelper.isInteractionMetricsEnabled(events[0])) {
            String[] methodInfo = new String[]{getClass().getName(), "public void rollback();"};//$NON-NLS-1$
            return InteractionMetricsHelper.preInteraction(events[0], methodInfo);
          }
          return null;
        }
      });
    }

    // Like commit, this relies on begin having set spiTxn, and it uses the same metrics steps
    // before and after the call.
    spiTxn.cciRollback();
    final CICSResourceAdapterMetaData metaData = (CICSResourceAdapterMetaData) (getConnection().getConnectionFactory()).getMetaData();
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {
        if (events[0] != null && InteractionMetricsHelper.isInteractionMetricsEnabled(events[0])) {
          int tranDetailLevel = InteractionMetricsHelper.getTranDetailLevel(events[0]);
          int status = InteractionMetricsHelper.RM_ARM_GOOD;
          // If we are in "Perf" mode, we only return performance and
          // status info
          if (tranDetailLevel == InteractionMetricsHelper.TRAN_DETAIL_LEVEL_PERF)
            InteractionMetricsHelper.postInteration(events[0], ctxTokens[0], status);
          else {
            Properties props = InteractionMetricsHelper.createDetailInfo(tranDetailLevel, metaData);
            InteractionMetricsHelper.postInteration(events[0], ctxTokens[0], status, props);
          }
        }
        return null;
      }
    });

    log.traceExit(this, "rollback()", null); //$NON-NLS-1$
  }
}

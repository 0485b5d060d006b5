/*
 * Runs one ECI request per call of execute over the ECIConnection the interaction was built on,
 * and keeps track of a reply left pending by a SYNC_SEND. The execute method checks that the
 * interaction is open and the spec is usable, optionally starts an XCT annotation and a metrics
 * interaction, sets or clears the pending flag, and hands the spec, records and previous callback
 * to the connection's call. It ends the XCT annotation in a finally block and reports metrics only
 * on success. A SYNC_SEND must be followed by a SYNC_RECEIVE before another request. The close
 * method discards any pending callback and unregisters the interaction from its connection.
 */
package com.ibm.jakarta.connector2.cics;

import com.ibm.ctg.client.Callbackable;

import jakarta.resource.NotSupportedException;
import jakarta.resource.ResourceException;
import jakarta.resource.cci.Connection;
import jakarta.resource.cci.InteractionSpec;
import jakarta.resource.cci.Record;
import jakarta.resource.spi.ConnectionEventListener;
import jakarta.resource.spi.ResourceAdapterInternalException;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 
 *         Implementation of jakarta.resource.cci.Interaction
 *       interface.
 *       <br>
 *         ECIInteraction implements the function required to support an ECI Interaction,
 *         executing the InteractionSpec specified by ECIInteractionSpec.
 * 
 * 
 * @see ECIInteractionSpec
 */

public final class ECIInteraction extends CICSInteraction {
  /**
   * copyright notice
   */
  static final String copyright_notice = "Licensed Materials - Property of Example Corp. 5724-I81,5655-Y20 (c) Copyright Example Corp. 2000, 2016 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  /**
   * Class version for debugging 
   */
   public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";
    
  /*
   * bASYNC is set to true by execute when a SYNC_SEND request is issued,
   * and reset by a SYNC_RECEIVE, a failed call or close.
   * While it is true, no new request may be sent because a reply is pending.
   */
  private Callbackable asyncCallback = null;
  /**
   * Works with asyncCallback, which holds the handle returned by the last call; that handle is
   * passed into the next call and to cleanupCallback on close.
   */
  private boolean bASYNC;
  
  /**
  * 
  * Constructor for ECIInteraction.
  * @param connection Connection
  */
  ECIInteraction (Connection connection){
    // The superclass keeps the connection, and getConnection and isClosed read state from it.
    super(connection);
  }

  /**
   * 
   * 
   * 
   *         Cleans up any pending asynchronous reply, removes the <code>ECIInteraction</code>
   *         from its <code>ECIConnection</code> and sets its closed state to true.
   * 
   * @throws ResourceException
   */
    @Override
    public void close() throws ResourceException {
      getLogHelper().traceEntry(this,"close()", null);

      // The cast assumes the interaction was created by an ECIConnection; another connection type
      // would raise ClassCastException here.
      ECIConnection connection = (ECIConnection) getConnection();

      // Only the first close does any work; later calls only write a trace line, so calling close
      // twice is harmless.
      if (!isClosed()) {
          try{
            if (bASYNC){
              // A reply left pending by a SYNC_SEND is handed to the connection for cleanup, and
              // the flag is cleared so that no later close repeats the cleanup.
              connection.cleanupCallback(asyncCallback);
              bASYNC = false;
            }
          } finally {
            // Runs in finally, so the interaction is unregistered from the connection and marked
            // closed even when cleanupCallback throws.
            connection.interactionClosed(this);
            super.close();
          }
      }
      else {
        getLogHelper().traceDebug(this,"close() called on already closed ECIInteraction");
      }
      
      getLogHelper().traceExit(this,"close()", null);
  }



  /**
   * 
   * Executes the ECI interaction as per the given InteractionSpec.
   * 
   * <p>
   * Only supports ECIInteractionSpec's. A SYNC_SEND request leaves a reply pending,
   * which must be collected with a SYNC_RECEIVE before another request can be sent.
   * 
   * @param ispec InteractionSpec 
   * @param input Input Record
   * @param output Output Record
   * @return boolean flag indicating that the <code>execute</code> method was successful
   * @throws ResourceException
   */
  public boolean execute(InteractionSpec ispec, Record input, Record output)
    throws ResourceException{
    
    getLogHelper().traceEntry(this,"execute()",null);
    // The correlator stays null unless a metrics listener exists and metrics are enabled, and it
    // is passed to call either way.
    byte[] correlator = null; // Used if pmi enabled
    // These are one-element arrays so that the anonymous PrivilegedAction classes below can store
    // values the enclosing method reads later; a plain local would have to be final and could not
    // be assigned inside them.
    final Object [] ctxTokens = new Object[1]; // Used if pmi enabled
    final ConnectionEventListener[] events = new ConnectionEventListener[1]; // Used if pmi enabled

    // With no connection there is nothing to send through, so execute fails before it looks at the
    // spec or the closed state.
    if (getConnection() == null) {
      ResourceException e = new ResourceException(CICSMessageHelper.getString("ECI_INT_CONN_NULL"));
      getLogHelper().traceEx(this,e);
      throw e;
    }
            
    // Check to see if PMI is enabled
    final ArrayList listeners = ((CICSConnection) getConnection()).getManagedConnection().listeners;
    // The metrics path runs only when the managed connection has at least one listener. Otherwise
    // events[0] stays null, and the post-interaction block below skips reporting because of its
    // null check.
    if(listeners.size() > 0) {
      // Use the first listener in the list.
      events[0] = (ConnectionEventListener) listeners.get(0);
      // doPrivileged runs the metrics calls with this code's own permissions rather than those of
      // the application that called execute.
      correlator = AccessController.doPrivileged
            (new PrivilegedAction<byte []>() {
              @Override
              public byte [] run() {
                // When metrics are disabled for the listener, ctxTokens[0] is never set and the
                // action returns null, so no correlator is sent.
                if(InteractionMetricsHelper.isInteractionMetricsEnabled(events[0])) {
                  // Call pre interception point
                  ctxTokens[0] = InteractionMetricsHelper.preInteraction(events[0],
                          new String [] {getClass().getName(),"public boolean " + 
                           "execute(jakarta.resource.cci.InteractionSpec," + 
                           "jakarta.resource.cci.Record,jakarta.resource.cci.Record);"});
                    
                  // Get the correlator and trace it
                  byte[] correlator = CorrelatorOperationsHelper.getEWLMCorrelator(
                             InteractionMetricsHelper.getCorrelator(events[0]));
                  getLogHelper().traceHex(this, correlator, "EWLM Token");
                  return correlator;
                }
                else {
                  return null;
                }
              }
            });
    }

    // A closed interaction takes the else branch at the end and gets an IllegalStateException, so
    // no request is sent.
    if (!isClosed()) {
      // Stays at this default unless call throws a ResourceException, whose message replaces it.
      // The finally block reads it to tag the XCT annotation as its RC value.
      String resultCode = "ECI_NO_ERROR";

      if (ispec != null) {
        if (ispec instanceof ECIInteractionSpec) {
           final ECIInteractionSpec tempEciSpec = (ECIInteractionSpec)ispec;              
           try {             
              // Begin an XCT transaction for this call
              String [] xctIds = null;
              // When XCT is disabled, xctIds stays null and is passed to call as null; otherwise
              // it holds the current id, parent id and root id, in that order.
              if (XctHelper.current().isEnabled()) {
                xctIds = new String[3];
                final AnnotationHelper xctTrasactionName = new AnnotationHelper("ECIRA");
                final AnnotationHelper xctServerName = new AnnotationHelper("Server").add(
                    ((ECIConnection) getConnection()).getManagedConnection().getServer());
                final AnnotationHelper xctFunctionName = new AnnotationHelper("Program").add(
                    tempEciSpec.getFunctionName());
                // Combines the server and program annotations under the ECIRA name; the finally
                // block builds the same three parts plus an RC part for end.
                final AnnotationHelper xctImmediateParent = xctTrasactionName.add(xctServerName,
                                                                                  xctFunctionName);

                XctHelper.current().begin(xctImmediateParent);

                xctIds[0] = XctHelper.current().getId();
                xctIds[1] = XctHelper.current().getParentId();
                xctIds[2] = XctHelper.current().getRootId();
              }

              // The full spec text is traced only at trace level 2 or higher, because toString
              // builds a string of every property.
              if (getLogHelper().getRealTraceLevel() >= 2) {
                getLogHelper().traceEntry(this, "execute()", tempEciSpec.toString());
              }

              // Check for invalid inputInteractionSpecs if pending reply.
              if (bASYNC) {
                 // While a reply is pending, only a SYNC_RECEIVE may pass. For example, SYNC_SEND
                 // followed by another SYNC_SEND fails here with NotSupportedException, and bASYNC
                 // stays true so the reply can still be received.
                 switch(tempEciSpec.getInteractionVerb()) {
                   case InteractionSpec.SYNC_SEND:
                   case InteractionSpec.SYNC_SEND_RECEIVE:
                     getLogHelper().traceDebug(this,
                         "InteractionVerb is not SYNC_RECEIVE when there is a reply pending.");
                     NotSupportedException ex =
                         new NotSupportedException(
                             CICSMessageHelper.getString("ECI_INT_ASYNC_NOT_RECEIVE"));
                     getLogHelper().traceEx(this,ex);
                     throw ex;
                   default:
                     // the pending reply may be received, continue
                     break;
                 }
              }
              else {
                  // There is no async pending
                  if (tempEciSpec.getInteractionVerb()== InteractionSpec.SYNC_RECEIVE) {
                    // A SYNC_RECEIVE with nothing pending has no reply to collect, so it is
                    // rejected as user input before any call.
                    getLogHelper().traceDebug(this, "SYNC_RECEIVE attempted without " +
                        "corresponding SYNC_SEND.");
                    CICSUserInputException ex = new CICSUserInputException(CICSMessageHelper.
                        getString("ECI_INT_ASYNC_NO_REPLY"));
                    getLogHelper().traceEx(this, ex);
                    throw ex;                    
                  }
                  else {
                    // Send verbs need a program name: null and an empty string give the same
                    // error. The name is not checked on the pending-reply path, because a
                    // SYNC_RECEIVE sends no program.
                    if (tempEciSpec.getFunctionName() == null){
                      getLogHelper().traceDebug(this, "FunctionName is empty, cannot SEND request.");
                      CICSUserInputException ex = new CICSUserInputException(CICSMessageHelper.
                          getString("ECI_INT_NO_FUNCTION_NAME"));
                      getLogHelper().traceEx(this, ex);
                      throw ex;                    
                    }
                    else if (tempEciSpec.getFunctionName().equals("")){
                      getLogHelper().traceDebug(this, "FunctionName is empty, cannot SEND request.");
                      CICSUserInputException ex = new CICSUserInputException(CICSMessageHelper.
                          getString("ECI_INT_NO_FUNCTION_NAME"));
                      getLogHelper().traceEx(this, ex);
                      throw ex;                    
                    }
                  }
              }   
              // Issue call, setting async flag where necessary          
              // Will be reset to false again if an exception is thrown
              if (tempEciSpec.getInteractionVerb() == InteractionSpec.SYNC_SEND) {
                // The flag is set before the call so that the interaction counts as pending from
                // here on; the catch below clears it again if the call fails.
                bASYNC = true;
              }
              else {
                // A SYNC_RECEIVE collects the pending reply and clears the flag. A
                // SYNC_SEND_RECEIVE leaves it as it was, which is false because the check above
                // rejects it when true. Trace: SEND sets true, RECEIVE sets false, and then a new
                // SEND is allowed.
                if (tempEciSpec.getInteractionVerb() == InteractionSpec.SYNC_RECEIVE) {
                  bASYNC = false;
                }
              }

              // A ClassCastException is reported as an internal adapter error.
              try {
                // The previous callback goes in and the returned one replaces it. After a
                // SYNC_SEND it is the handle that a later SYNC_RECEIVE or close relies on.
                asyncCallback = ((ECIConnection) getConnection()).call(tempEciSpec, input, output,
                                 asyncCallback, correlator, xctIds);
              } catch (ResourceException ex) {
                // Clearing the flag on failure means a failed SYNC_SEND does not block the next
                // request. The exception message becomes the RC in the XCT annotation.
                bASYNC = false;
                getLogHelper().traceDebug(this, "call() has failed.  Resetting "
                                     + "bASYNC flag");
                resultCode = ex.getMessage();
                throw ex;
              } catch (ClassCastException ex) {
                getLogHelper().traceEx(this, ex);
                throw new ResourceAdapterInternalException
                   (CICSMessageHelper.getString(
                   "ECI_INT_CONN_NOT_ECI"));
              }
              
              // Report the completed interaction to the metrics listener
              final CICSResourceAdapterMetaData metaData =
                (CICSResourceAdapterMetaData)((ECIConnection)getConnection())
                    .getConnectionFactory().getMetaData();
              // Metrics are posted only on this success path and always with status RM_ARM_GOOD.
              // At the PERF detail level only the status is sent; at other levels a properties set
              // built from the adapter metadata, plus the spec text, is sent as well.
              AccessController.doPrivileged(new PrivilegedAction<Object>(){
                @Override
                public Object run() {
                  if(events[0] != null && InteractionMetricsHelper. 
                     isInteractionMetricsEnabled(events[0])) {
                    int tranDetailLevel = InteractionMetricsHelper.getTranDetailLevel(events[0]);
                    int status = InteractionMetricsHelper.RM_ARM_GOOD;
                    if(tranDetailLevel == InteractionMetricsHelper.TRAN_DETAIL_LEVEL_PERF) {
                      InteractionMetricsHelper.postInteration(events[0],ctxTokens[0],status);
                    }
                    else {
                      Properties properties = InteractionMetricsHelper.createDetailInfo(
                         tranDetailLevel,metaData);
                      properties.setProperty("InteractionSpec", tempEciSpec.toString());
                      InteractionMetricsHelper.postInteration(events[0],
                               ctxTokens[0],status,properties);
                    }
                  }
               return null;
               }
             });
             // Return true when everything goes OK
             getLogHelper().traceExit(this,"execute()",Boolean.toString(true));
             // This is the only normal return, so execute never returns false; every failure is
             // reported by an exception.
             return true;
           }finally {
             // Runs on both success and failure, pairing the begin above. The RC annotation
             // carries ECI_NO_ERROR or the message of the failing ResourceException.
             if(XctHelper.current().isEnabled()) {
               final AnnotationHelper xctTrasactionName = new AnnotationHelper("ECIRA");
               final AnnotationHelper xctServerName = new AnnotationHelper("Server").add(
                ((ECIConnection) getConnection()).getManagedConnection().getServer());
               final AnnotationHelper xctFunctionName = new AnnotationHelper("Program").add(
                tempEciSpec.getFunctionName());
               final AnnotationHelper xctCode = new AnnotationHelper("RC").add(resultCode);
               final AnnotationHelper xctImmediateParent = 
                 xctTrasactionName.add(xctServerName,xctFunctionName,xctCode);
               XctHelper.current().end(xctImmediateParent);
             }
           }
          }
          else {
             // Only ECIInteractionSpec carries the ECI fields that call needs, so any other
             // InteractionSpec is rejected as user input.
             getLogHelper().traceEntry(this,"execute()",null);
            CICSUserInputException ex = new CICSUserInputException(CICSMessageHelper.
                getString("ECI_INT_SPEC_NOT_ECI"));
            getLogHelper().traceEx(this,ex);
            throw ex;
          }
      }
      else {
         // A null spec is rejected as user input before the pending-reply checks run.
         getLogHelper().traceEntry(this,"execute()",null);
         CICSUserInputException ex = new CICSUserInputException(CICSMessageHelper.
           getString("ECI_INT_SPEC_NULL"));
         getLogHelper().traceEx(this,ex);
         throw ex;
      }

    }
    else {
      // Reached when close has already run on this interaction.
      getLogHelper().traceDebug(this,"ECI Interaction closed.");
      ResourceException e =
        new jakarta.resource.spi.IllegalStateException(CICSMessageHelper.getString("ECI_INT_CLOSED"));
      getLogHelper().traceEx(this,e);

      throw e;
    }
  }

  /**
   * Closes the interaction if it is not referenced.
   */
  @Override
  public void finalize() {
    // Closes an interaction that is still open when it is collected. A ResourceException from
    // close is ignored because finalize cannot pass it on.
    try {
      if (!isClosed()) {
        close();
      }
    } catch (ResourceException e) {
      // finalize cannot throw exceptions
    }
  }


}

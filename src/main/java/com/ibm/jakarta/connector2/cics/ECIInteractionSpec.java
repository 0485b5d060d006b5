/*
 * Holds the settings for one ECI request: the verb, the program name, the timeout, the COMMAREA
 * and reply lengths, the tran and TPN names and a JWT token. ECIInteraction reads these through
 * the getters. The constructors and setters check the verb range and the timeout. Each setter
 * records the old value, assigns the new one, and fires a property change event under a fixed
 * display name through a PropertyChangeSupport that is created on first use. Setters are
 * synchronized on the spec, so a concurrent change and notification are serialized.
 */
package com.ibm.jakarta.connector2.cics;

import jakarta.resource.ResourceException;
import jakarta.resource.cci.InteractionSpec;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * 
 * 
 * 
 *         Implements ECI InteractionSpec for ECIConnectoinFactory Refs. This implementation
 *         will simply contains the necessary ECI parameters as required either by the ECI Resource
 *         Adapter user or by the ResourceAdapter itself.
 * 
 * 
 * @see ECIConnectionSpec ECIConnectionSpec
 * @see ECIInteractionSpec
 */

public final class ECIInteractionSpec implements InteractionSpec {
  /**
   * copyright notice
   */
  static final String copyright_notice = "Licensed Materials - Property of Example Corp. 5724-I81,5655-Y20 (c) Copyright Example Corp. 2000, 2020 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  /**
   * Class version for debugging 
   */
  public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";
  
  /*
   * Contains the values for this ECIInteractionSpec
   */
  private int InteractionVerb = InteractionSpec.SYNC_SEND_RECEIVE;
  /**
   * Null until set, and execute rejects a null or empty name for send verbs.
   */
  private String FunctionName;
  private int ExecuteTimeout = 0;
  /**
   * Both lengths default to -1, which the shorter constructors also pass when a length is not
   * given.
   */
  private int commareaLength = -1;
  private int replyLength = -1;
  private String tranName = null;
  private String TPNName = null;
  private String jwtToken = null;
  /**
   * setJWTToken replaces this limit from the CTG_JWT_MAX_LENGTH system property, and the new value
   * is kept for later calls.
   */
  private int maxJWTTokenLength = 4096;
  
  /*
   * Visible Property id constants
   */
  private static final String INTERACTION_VERB="Interaction Verb";

  /**
   * These strings are the property names reported in change events, so listeners must match on
   * them exactly.
   */
  private static final String FUNCTION_NAME="Function Name";

  private static final String EXECUTE_TIMEOUT="Execute Timeout";
  
  private static final String COMMAREA_LENGTH="COMMAREA Length";
  
  private static final String REPLY_LENGTH="Reply Length";

  private static final String TRAN_NAME="TranName";

  private static final String TPN_NAME="TPNName";
  private static final String JWT_TOKEN="JWT Token";

  /*
   * Notifying other objects that our values have changed.
   */

  // Object for notifying listeners of property changes.
  private transient PropertyChangeSupport listeners;
  

  /**
   * ECIInteractionSpec Constructor.
   * 
   * @param interactionVerb int
   * @param functionName String
   * @param executeTimeout int
   * @param commareaLength int
   * @param replyLength int
   * @throws ResourceException
   */
  public ECIInteractionSpec(int interactionVerb, String functionName,
                            int executeTimeout, int commareaLength,
                            int replyLength) throws ResourceException {

    // Only the three CCI synchronous verbs are accepted. A negative timeout is quietly turned into
    // 0 (for example, -5 becomes 0), while the two lengths are stored without checks.
    switch (interactionVerb) {
      case InteractionSpec.SYNC_SEND:
      case InteractionSpec.SYNC_SEND_RECEIVE:
      case InteractionSpec.SYNC_RECEIVE:
        InteractionVerb = interactionVerb;
        FunctionName = functionName;
        if (executeTimeout > -1) {
          ExecuteTimeout = executeTimeout;
        }
        else {
          ExecuteTimeout = 0;
        }
        this.commareaLength = commareaLength;
        this.replyLength = replyLength;
        break;

      default:
        // Any other verb value fails construction, so an instance never holds a verb outside the
        // three cases.
        throw new CICSUserInputException(CICSMessageHelper.getString("ECI_INT_VERB_RANGE"));

    } // end switch
  } // constructor

  /**
   * ECIInteractionSpec Constructor with a COMMAREA length.
   * 
   * @param interactionVerb int
   * @param functionName String
   * @param commareaLength int
   * @throws ResourceException
   */
  public ECIInteractionSpec(int interactionVerb, String functionName,
                            int commareaLength) throws ResourceException {
    // Uses no timeout (0) and an unset reply length (-1).
    this(interactionVerb, functionName,0,commareaLength,-1);

  }

  /**
   * ECIInteractionSpec Constructor for minimum number of Props only.
   * 
   * @param interactionVerb int
   * @param functionName String
   * @throws ResourceException
   */
  public ECIInteractionSpec(int interactionVerb, String functionName)
    throws ResourceException {
    // default to no timeout
    this(interactionVerb,functionName,0,-1,-1);
  }

  
  /**
   * 
   * Default constructor. This constructor sets all InteractionSpec properties to their default values.
   * 
   */ 
  public ECIInteractionSpec(){}
  
  /**
     * 
     * 
     * 
     *         Returns a String representation of this ECIInteractionSpec containing all properties.
     * 
     * @return Returns a String representation of this ECIInteractionSpec containing all properties.
     */
  @Override
  public String toString() {

    // The output starts with Object's identity string. Null names print as "null", and the JWT
    // token is not included.
    StringBuffer buffer = new StringBuffer("[");
    
    buffer.append(super.toString());
    
    buffer.append(" Mode=");

    // Choose the correct mode
    switch (InteractionVerb) {
      case InteractionSpec.SYNC_SEND:
        buffer.append("SEND");
        break;
      
      case InteractionSpec.SYNC_SEND_RECEIVE:
        buffer.append("SEND_RECEIVE");
        break;

      case InteractionSpec.SYNC_RECEIVE:
        buffer.append("RECEIVE");
        break;
      // Appends nothing, so an unmatched verb leaves the text after "Mode=" empty.
      default:
    }

    buffer.append(" Program=");
    buffer.append(FunctionName);
    
    buffer.append(" Timeout=");
    buffer.append(ExecuteTimeout);
    
    buffer.append(" Commarea Length=");
    buffer.append(commareaLength);
    
    buffer.append(" Reply Length=");
    buffer.append(replyLength);

    buffer.append(" TranName=");
    buffer.append(tranName);

    buffer.append(" TPNName=");
    buffer.append(TPNName);

    buffer.append("]");
    
    return buffer.toString();

  } // toString

  
  public int getInteractionVerb() {
    return InteractionVerb;
  }

  public String getFunctionName() {
    return FunctionName;
  }

  public int getExecuteTimeout() {
    return ExecuteTimeout;
  }

  public int getCommareaLength() {
    return commareaLength;
  }

  public int getReplyLength() {
        return replyLength;
  }

  public String getTranName() {
    return tranName;
  }

  public String getTPNName() {
    return TPNName;
  }

  public String getJWTToken() {
    return jwtToken;
  }
  
  /**
   * Created lazily and held in a transient field, so after the spec is deserialized the field is
   * null and a new support object is built on next use. Any earlier listeners are not restored.
   */
  private synchronized PropertyChangeSupport getListeners() {
    // Instantiate listeners for the first time only.
    if (listeners == null) {
      listeners = new PropertyChangeSupport(this);
    }
    return listeners;
  }
  
  /**
   * An invalid verb throws before any assignment, leaving the old verb in place and firing no
   * event.
   */
  public synchronized void setInteractionVerb(int verb) throws ResourceException{
    switch (verb) {
    case InteractionSpec.SYNC_RECEIVE:
      case InteractionSpec.SYNC_SEND:
      case InteractionSpec.SYNC_SEND_RECEIVE:      
        // Further checking that the new vb value is compatible 
        // with other properties is done in the ECIInteraction.execute method
        int oldVerb = InteractionVerb;
        InteractionVerb = verb;
        //notify
        getListeners().firePropertyChange(INTERACTION_VERB,oldVerb,InteractionVerb);
        break;

      default:
        throw new CICSUserInputException(CICSMessageHelper.getString("ECI_INT_VERB_RANGE"));

    } // end switch

      
  }

  /**
   * Any value, including null or an empty string, is accepted here; the check happens only when
   * execute sends.
   */
  public synchronized void setFunctionName(String functionName) {
    String oldName = FunctionName;
    FunctionName = functionName;
    getListeners().firePropertyChange(FUNCTION_NAME,oldName,FunctionName);
  }

  /**
   * Unlike the constructor, which turns a negative timeout into 0, this setter throws: 0 is
   * accepted and -1 is rejected, leaving the old value.
   */
  public synchronized void setExecuteTimeout(int timeout)throws ResourceException {
    // negative timeouts are rejected
    if (timeout > -1){
      int oldTimeout = ExecuteTimeout;
      ExecuteTimeout = timeout;
      // notify
      getListeners().firePropertyChange(EXECUTE_TIMEOUT,oldTimeout,ExecuteTimeout);
    }
    else {
      throw new CICSUserInputException(CICSMessageHelper.getString("ECI_INT_TIMEOUT_NEGATIVE"));
    }
  }

  /**
   * Any int is accepted, including negatives; no range is checked here.
   */
  public synchronized void setCommareaLength(int commareaLength) {
    //keep old value
    int oldCommareaLength = this.commareaLength;
    // change value
    this.commareaLength = commareaLength;
    //notify
    getListeners().firePropertyChange(COMMAREA_LENGTH, oldCommareaLength,this.commareaLength);             
    
  }
      
  /**
   * Any int is stored unchecked. Because PropertyChangeSupport skips events when the old and new
   * values are equal, setting the same value fires nothing.
   */
  public synchronized void setReplyLength(int replyLength) {
   //keep old value
   int oldReplyLength = this.replyLength;
   // change value
   this.replyLength = replyLength;
   //notify
   getListeners().firePropertyChange(REPLY_LENGTH, oldReplyLength,this.replyLength); 
       
  }
      
  /**
   * The tran name is stored without validation; null is allowed.
   */
  public synchronized void setTranName(String tranName) {
   //keep old value
   String oldTranName = this.tranName;
   // change value
   this.tranName = tranName;
   //notify
   getListeners().firePropertyChange(TRAN_NAME, oldTranName,this.tranName);        
      
  }
      
  /**
   * The TPN name is stored without validation, in the same way as the tran name.
   */
  public synchronized void setTPNName(String tpnName) {
   //keep old value 
   String oldTpnName = TPNName;
   // change value
   this.TPNName = tpnName;
   //notify
   getListeners().firePropertyChange(TPN_NAME, oldTpnName,this.TPNName);        
      
  }

  /**
   * The limit is read again from the system property on every call. For example, with the property
   * set to 8192, a 5000-character token is accepted; without the property, the 4096 default
   * rejects it.
   */
  public synchronized void setJWTToken(String jwtToken) throws ResourceException, NullPointerException {
    //keep old value 
    String oldJWTToken = this.jwtToken;
    
    String jwtMaxLength = System.getProperty("CTG_JWT_MAX_LENGTH");
    if (jwtMaxLength != null) {
        // A non-numeric property value makes parseInt throw NumberFormatException before the token
        // is changed.
        maxJWTTokenLength = Integer.parseInt(jwtMaxLength);
    }

    // A null token throws NullPointerException and an overlong one throws ResourceException. In
    // both cases the stored token and listeners are left untouched.
    if (jwtToken == null) {
        throw new NullPointerException();
    } else if (jwtToken.length() > maxJWTTokenLength) {
        throw new ResourceException(CICSMessageHelper.getString("CTG_JWT_MAX_LENGTH"));
    }
    // change value
    this.jwtToken = jwtToken;
    //notify
    getListeners().firePropertyChange(JWT_TOKEN, oldJWTToken, this.jwtToken);
        
  }
  
  
  
  /**
   * Adds a listener.
   * 
   * @param listener PropertyChangeListener
   */
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    // Not synchronized itself, but getListeners is, so the support object is created only once
    // even under concurrent registration.
    getListeners().addPropertyChangeListener(listener);
  }

  /**
   * Removes a listener.
   * 
   * @param listener PropertyChangeListener
   */
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    // Removing a listener that was never added has no effect under PropertyChangeSupport's rules.
    getListeners().removePropertyChangeListener(listener);
  }
}

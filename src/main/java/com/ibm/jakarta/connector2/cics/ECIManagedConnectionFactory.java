package com.ibm.jakarta.connector2.cics;

import com.ibm.ctg.client.ClientMessages;
import com.ibm.ctg.client.T;
import com.ibm.ctg.security.SecureString;
import com.ibm.ctg.server.isc.exceptions.ISCParsingException;
import com.ibm.ctg.util.CICSServerURL;

import jakarta.resource.ResourceException;
import jakarta.resource.cci.Connection;
import jakarta.resource.cci.ConnectionFactory;
import jakarta.resource.spi.ConfigProperty;
import jakarta.resource.spi.ConnectionDefinition;
import jakarta.resource.spi.ConnectionManager;
import jakarta.resource.spi.ConnectionRequestInfo;
import jakarta.resource.spi.InvalidPropertyException;
import jakarta.resource.spi.ManagedConnection;
import jakarta.resource.spi.ManagedConnectionFactory;
import jakarta.resource.spi.ResourceAdapterInternalException;
import jakarta.resource.spi.ResourceAllocationException;
import jakarta.resource.spi.TransactionSupport;

import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * The <code>ECIManangedConnectionFactory</code> class holds configuration
 * properties common to all ECI connections created by that
 * {@link ECIManagedConnectionFactory ECIManagedConnectionFactory} object.
 * It also includes methods for loading and storing the configuration properties.
 * <p>
 * Instances of this class are implemented as JavaBeans, allowing Connection
 * Factory configuration to be accessed using Java application management tools
 * or the Application Server contract for a server's connector architecture.
 * 
 * <p>
 * The properties are listed below, with with the following attribute information:
 * <ul>
 * <li><b>Name</b>: The Name of the property. 
 * <li><b>Type</b>: The type of the property. Default value, units and allowed values are also listed where appropriate. 
 * </ul>
 * 
 * <p>
 * <b>Initial context hash table properties</b>:<br>
 * <ul>
 * <li><b>Name</b>: <code>connectionURL</code>
 * <li><b>Type</b>: String
 * </ul>
 * 
 * <ul>
 * <li><b>Name</b>: <code>serverName</code>
 * <li><b>Type</b>: String
 * </ul>
 * 
 * <p>
 * <b>Security properties</b>:<br>
 * <ul>
 * <li><b>Name</b>: <code>serverSecurity</code>
 * <li><b>Type</b>: String
 * </ul>
 * 
 * <ul>
 * <li><b>Name</b>: <code>clientSecurity</code>
 * <li><b>Type</b>: String
 * </ul>
 * 
 * <p>
 * <b>SSL properties</b>:<br>
 * <ul>
 * <li><b>Name</b>: <code>keyRingClass</code>
 * <li><b>Type</b>: String
 * </ul>
 * 
 * <ul>
 * <li><b>Name</b>: <code>keyRingPassword</code>
 * <li><b>Type</b>: String
 * </ul>
 * <p>
 * <b>Timeout properties</b>:<br>
 * <ul>
 * <li><b>Name</b>: <code>socketConnectTimeout</code>
 * <li><b>Type</b>: String
 * </ul>
 * <p>
 * <b>Tracing properties</b>:<br>
 * <ul>
 * <li><b>Name</b>: <code>traceLevel</code>
 * <li><b>Type</b>: Integer
 * </ul>
 * <p>
 * <b>IPIC properties</b>:<br>
 * <ul>
 * <li><b>Name</b>: <code>IPIC Send Sessions</code>
 * <li><b>Type</b>: Integer
 * </ul>
 * <ul>
 * <li><b>Name</b>: <code>IPIC Heartbeat Interval</code>
 * <li><b>Type</b>: Integer
 * </ul>
 * <p>
 * <b>ECI transaction properties</b>:<br>
 * <ul>
 * <li><b>Name</b>: <code>XA Support</code>
 * <li><b>Type</b>: String, "on", "off" or "none" XA support
 * </ul>
 * <ul>
 * <li><b>Name</b>: <code>Transaction Name</code>
 * <li><b>Type</b>: String, the remote transaction identifier.
 * </ul>
 *
 * <ul>
 * <li><b>Name</b>: <code>TPN Name</code>
 * <li><b>Type</b>: String, the remote transaction program.
 * </ul>
 * <p>
 * For more information about the configurable properties, see the
 * CICS Transaction Gateway documentation of the system properties used to 
 * configure access to an external system.
 */
@ConnectionDefinition(
	    connectionFactory =  ConnectionFactory.class,
	    connectionFactoryImpl = ECIConnectionFactory.class,
	    connection =  Connection.class,
	    connectionImpl = ECIConnection.class
	    )
public final class ECIManagedConnectionFactory extends CICSManagedConnectionFactory implements ManagedConnectionFactory, TransactionSupport {

	static final String copyright_notice =
		"Licensed Materials - Property of IBM "
			+ "5724-I81,5655-Y20 "
			+ "(c) Copyright IBM Corp. 2000, 2022 "
			+ "All Rights Reserved. US Government Users Restricted Rights - Use, "
			+ "duplication or disclosure restricted by GSA ADP Schedule Contract with "
			+ "IBM Corp.";
			
	/** A string representing the version id */
	public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";

	private static final String TRAN_NAME = "Transaction Name";
	private static final String TPN_NAME = "TPN Name";
    private static final String XA_SUPPORT = "XA Support";
	private static final String SEND_SESSIONS = "IPIC Send Sessions";
	private static final String HEARTBEAT_INTERVAL = "IPIC Heartbeat Interval";
    private static final String TRACEREQUESTS = "Trace Requests";

	private String tranName;
	private String tPNName;
	/**
	 * These defaults apply until the server sets the properties: "off" gives local transactions,
	 * 100 send sessions, and a heartbeat interval of 30.
	 */
	private String xaSupport                  = "off";
	private int    sendSessions               = 100;
	private int    heartbeatInterval          =  30; 
	private String traceRequests              = "off";
	private boolean websphere = false;

	/**
	 * The application server constructs the factory with this no-argument
	 * constructor. All work, including the construction of the
	 * ConnectionFactory object, is done in the
	 * {@link #createConnectionFactory(ConnectionManager)} method.
	 */
	public ECIManagedConnectionFactory() {
		super();
	}

	/**
	 * Non-managed mode is not supported: this method only writes trace
	 * and always returns null.
	 * 
	 * @return null
	 */
	public Object createConnectionFactory() throws ResourceException {
		
		// Non-managed mode is not supported, so this method only writes trace and always returns
		// null, never a usable factory.
		getLogHelper().traceDebug(this, "CICS Transaction Gateway build level c930-20230821-2200. ECI Non-managed Mode");
		
		getLogHelper().traceEntry(this, "createConnectionFactory()", null);
		ECIConnectionFactory factory = null;
			
		if (getLogHelper().getRealTraceLevel() >= 2) {
			getLogHelper().traceExit(this, "createConnectionFactory()", "unable to create connection from ECIManagedConnectionFactory.createConnectionFactory()");
		}

		System.out.println("In ECIManagedConnectionFactory.createConnectionFactory() which is using javax from ccf2");
		return factory;
	}

	
	/**
	 * Delegates to the superclass.
	 */
	@Override
    public int hashCode() {
        // Only the superclass hash is used, so factories that differ only in transaction or TPN
        // name share a hash code.
        return super.hashCode();
    }

	/**
	 * Creates a {@link ECIConnectionFactory ECIConnectionFactory} object
	 * using the information in this ECIManagedConnectionFactory.
	 *
	 * @param cxManager The Application Server ConnectionManager.
	 * 
	 * @return A {@link ECIConnectionFactory ECIConnectionFactory} using the
	 *         information in this ECIManagedConnectionFactory object.
	 */
	public Object createConnectionFactory(ConnectionManager cxManager) throws ResourceException {
		
		getLogHelper().traceDebug(this, "CICS Transaction Gateway build level c930-20230821-2200. ECI Managed Mode");
			
		boolean programFlow = getLogHelper().getRealTraceLevel() >= 2; 	
		ECIConnectionFactory factory = null;

		// A ConnectionManager is required in managed mode. A null one fails at once with
		// ResourceAllocationException rather than building a factory that could not allocate
		// connections.
		if (cxManager != null)
		  {
		  	if (programFlow) {
		  		getLogHelper().traceEntry(this, "createConnectionFactory()", cxManager.toString());
		  	}

		    // The factory is registered on this managed factory and marked managed before it is
		    // returned, so callers never see it half set up.
		    factory = new ECIConnectionFactory(cxManager, this);
			setConnectionFactory(factory);
			factory.setNonManaged(false);

			if (programFlow) {getLogHelper().traceExit(this, "createConnectionFactory()", factory.toString());	}
			return factory;
		} else {
			getLogHelper().traceDebug(this, "ConnectionManager supplied is null.");
			ResourceAllocationException e = new ResourceAllocationException(CICSMessageHelper.getString("ECI_CONN_CM_NULL"));
		    getLogHelper().traceEx(this, e);
			throw e;
		}
	}

	/**
	 * Establishes a new connection with the EIS using information in this
	 * ECIManagedConnectionFactory.
	 * 
	 * @param subject The authenticated Subject representing the current users
	 *            credentials.
	 * @param connRequestInfo ConnectionRequestInfo representing information
	 *            contained in an application request for a connection.
	 * 
	 * @return ManagedConnection A new, dedicated ECIManagedConnection to connect
	 *         to the EIS.
	 * 
	 */
	public ManagedConnection createManagedConnection(
		Subject subject,
		ConnectionRequestInfo connRequestInfo)
		throws ResourceException {

		boolean programFlow = getLogHelper().getRealTraceLevel() >= 2; 	

		if (programFlow) {
			if (connRequestInfo != null) {
				getLogHelper().traceEntry(this, "createManagedConnection()", connRequestInfo.toString());
			} else {
				getLogHelper().traceEntry(this, "createManagedConnection()", null);
			}

			if (subject == null) {
				getLogHelper().traceDebug(this, "Subject is null");
			}	else {
				getLogHelper().traceDebug(this, "Subject is " + subject);
			}
		}

		ECIManagedConnection mConn = null;

		if (connRequestInfo != null) {
			// Only ECIConnectionRequestInfo is accepted. Any other request info type is rejected
			// with ResourceAdapterInternalException and no connection is built.
			if (connRequestInfo instanceof ECIConnectionRequestInfo) {
				
				mConn = new ECIManagedConnection(this, subject, connRequestInfo);
			}
			else {
				
				getLogHelper().traceDebug(this, "ConnectionRequestInfo object not of type ECIConnectionRequestInfo.");
				ResourceAdapterInternalException e = new ResourceAdapterInternalException(CICSMessageHelper.getString("ECI_CONN_REQUEST_NOT_ECI"));
			    getLogHelper().traceEx(this, e);
				throw e;
			}
		} else {
			// A null request info is allowed; the connection is then built from this factory's
			// defaults.
			mConn = new ECIManagedConnection(this, subject, null);
		}
		
		if (programFlow) {
			getLogHelper().traceExit(this, "createManagedConnection()", mConn.toString());
		}

		return (mConn);
	}

	/**
	 * Selects a matching ManagedConnection from a candidate Set of active
	 * ManagedConnections. If no appropriate ECIManagedConnection can
	 * be selected the method will return null.
	 * 
	 * @param candidateSet Set of active ManagedConnections.
	 * @param subject The authenticated Subject representing the current users
	 *            credentials.
	 * @param connRequestInfo ConnectionRequestInfo representing information
	 *            contained in an application request for a connection.
	 * 
	 * @return ManagedConnection the selected ECIManagedConnection or null
	 *         if none is suitable. 
	 */
	public ManagedConnection matchManagedConnections(
		Set candidateSet,
		Subject subject,
		ConnectionRequestInfo connRequestInfo) {

        // This flag carries the result out of the loop. It starts true, is reset for each
        // candidate, and is false at the end when no candidate matched, so mConn is only used
        // while it is true.
        boolean suitable  = true;
        
        boolean programFlow =  getLogHelper().getRealTraceLevel() >= 2;
		if (programFlow) {
			if (connRequestInfo != null) {getLogHelper().traceEntry(this, "matchManagedConnections()", connRequestInfo.toString());}
			else {getLogHelper().traceEntry(this, "matchManagedConnections()", null);}

			if (subject == null) {
				getLogHelper().traceDebug(this, "Subject is null");
			}	else {
				getLogHelper().traceDebug(this, "Subject is " + subject);
			}
		}

		ECIManagedConnection mConn = null;
		Iterator c;

		// A null or empty candidate set means nothing can match, so the method returns null and
		// the server creates a new connection.
		if ((candidateSet == null) || (candidateSet.size() == 0)) {
			suitable = false;
		}
 		else {		
		
			// Look for an ECIManagedConnection matching this factory,
			// transaction name and TPN name.

			c = candidateSet.iterator();

			while ( c.hasNext() ) {
				try {	
					// The flag is reset for every candidate, so one rejected connection does not
					// carry its result over to the next.
					suitable = true;
					mConn = (ECIManagedConnection) c.next();
		
				    // A candidate must match this factory, then its transaction name and then its
				    // TPN name. Two null names count as equal. For example, a factory with no TPN
				    // name rejects a connection whose TPN name is "CPMI".
				    if (suitable) { // match ManagedConnectionFactory
						suitable = matchConnectionToFactory(mConn);
						
                      String tempName = null;
					  if (suitable) {
		                // A null argument asks the connection for its own configured name, which
		                // is compared with this factory's blank-normalised name.
		                tempName = mConn.getTranName(null);	
                        if (tempName != null) {
                        	if (! tempName.equals(getTranName())) {
                                suitable = false;
                            }
                        } else {
                        	if (getTranName() != null) {
                                suitable = false;
                            }
                        }
						tempName = mConn.getTPNName(null);
						if (tempName != null) { 
							if (! tempName.equals(getTPNName())) {
								suitable = false;
							}
						} else {
							if (getTPNName() != null) {
							    suitable = false;
							}
						}
					  }
					} 
					if (suitable) {
		                getLogHelper().traceDebug(this, "Usable ECIManagedConnection found in candidate Set.");
		                // The first matching candidate wins; later ones are not examined.
		                break;
					}
				}
			    catch (ClassCastException cce) {
                	// not an ECI ManagedConnection - OK
			    	suitable = false;
			    }
			}
		}

		if (suitable) {
		  // If a suitable ECIManagedConnection has been found, post the
		  // current ECIManagedConnection Factory and user authentication 
		  // credentials on it.
		  mConn.setManagedConnectionFactory(this);
		  mConn.setAuth("matchManagedConnections", subject, connRequestInfo);
		  if (programFlow) {getLogHelper().traceExit(this, "matchManagedConnections()", mConn.toString());}
		  return mConn;
		}

		// Otherwise, return null, indicating that no suitable connection
		// exists in the pool.

		getLogHelper().traceExit(this, "matchManagedConnections()", "null");
		return null;
	}

	/**
	 * Compares two ECIManagedConnectionFactories for equality.
	 * Returns true if CICSManagedConnectionFactory equals returns true
	 * and the transaction name and TPN name are also equal.
	 */
	@Override
	public boolean equals(Object other) {
		getLogHelper().traceEntry(this, "equals()", null);
		// The cast below depends on super.equals rejecting objects of other types.
		if ( !super.equals(other)) {
			getLogHelper().traceExit(this, "equals()", "false");
			return false;
		}
		String tempName = null;
		tempName = ((ECIManagedConnectionFactory)other).getTranName();
		// The names are compared through their getters, so null and blank are treated alike. A
		// factory with tranName "  " equals one with no tranName.
		if (tempName != null) {
			if (! tempName.equals(getTranName())) {
				getLogHelper().traceExit(this, "equals()", "false");
				return false;
			}
		} else {
			if (getTranName() != null) {
				getLogHelper().traceExit(this, "equals()", "false");
				return false;
			}
		}
		tempName = ((ECIManagedConnectionFactory)other).getTPNName();
		if (tempName != null) {
			if (! tempName.equals(getTPNName())) {
				getLogHelper().traceExit(this, "equals()", "false");
				return false;
			}
		} else {
			if (getTPNName() != null) {
				getLogHelper().traceExit(this, "equals()", "false");
				return false;
			}
		}
		getLogHelper().traceExit(this, "equals()", "true");
		return true;
	}

	/**
	 * Returns a string representation of this object.
	 */
	@Override
	public synchronized String toString() {
		// The output includes this object's state, so it is built under the same lock the setters
		// use.
		StringBuffer buffer = new StringBuffer("[");
		buffer.append(super.toString());
        buffer.append(" TranName=")
			.append(getTranName());
		buffer.append(" TPNName=")
			.append(getTPNName());
		buffer.append(" IPICSendSessions=")
			.append(getIpicSendSessions());			
		buffer.append(" IPICHeartbeat=")
		    .append(getIpicHeartbeatInterval());
        buffer.append(" XASupport=")
    	    .append(getXaSupport());
        buffer.append(" TraceRequests=")
		    .append(getTraceRequests());
		buffer.append("]");

		return buffer.toString();
	}
	
	/**
	 * Returns the transaction name, or null if it is unset or blank.
	 */
	public synchronized String getTranName() {
		// A blank value counts as unset. The setter stores blanks as given, and only this getter
		// maps them to null.
		if (tranName != null && tranName.trim().length() != 0) {
			return tranName;
		}
		return null;
	}

	/**
	 * Returns the TPN name, or null if it is unset or blank.
	 */
	public synchronized String getTPNName() {
		if (tPNName != null && tPNName.trim().length() != 0) {
			return tPNName;
		}
		return null;
	}
	
    /**
     * Returns true for local mode on z/OS when the server is not
     * reached over an ISC protocol.
     * 
     * @return Boolean
     * 
     */

    public synchronized Boolean getRRSTransactional()
    {
        Boolean setting = Boolean.FALSE;

        // Calling either WebSphere query getter sets this flag as a side effect. isWasZOS reports
        // true only after such a call.
        websphere = true;
		boolean iscProtocol = true;

        // A server name that cannot be parsed is treated as an ISC protocol, which makes the
        // result false.
        try {
			iscProtocol = new CICSServerURL(getServerName()).isISCProtocol();
        } catch (ISCParsingException e) {
			iscProtocol = true;
        }
        // The result is true only when all three hold: z/OS, a "local:" URL, and a server that is
        // not reached over ISC.
        if ((zOS) && (isLocal()) && (!iscProtocol)) {
            setting = Boolean.TRUE;
        }

        return setting;
    }

    /**
     * Returns "ALLOWED" for local mode on z/OS, otherwise "NOTALLOWED".
     * 
     * @return String
     * 
     */

    public synchronized String getThreadIdentitySupport()
    {
        String setting = "NOTALLOWED";

        websphere = true;

        if ((zOS) && (isLocal()) )
        {
            setting = "ALLOWED";
        }

        return setting;
    }
	
    /**
     * The result stays false until getRRSTransactional or getThreadIdentitySupport has been
     * called, even on z/OS.
     */
    boolean isWasZOS() {
        return (websphere && zOS);
    }

	/**
	 * Sets the transaction name; the string "null" clears it.
	 * 
	 * @param tranName
	 */
    @ConfigProperty(type=String.class,
					description="The transaction identifier placed in EIBTRNID by CICS for the mirror transaction")
	public synchronized void setTranName(String tranName) {
		// The text "null" in any case, with any surrounding spaces, clears the name. For example,
		// " NULL " gives null. Other values are stored untrimmed.
		if (tranName != null && tranName.trim().equalsIgnoreCase("null")) {
			tranName = null;
		}
		String oldValue = this.tranName;		
		this.tranName = tranName;
		firePropertyChange(TRAN_NAME,oldValue, tranName);
	}

	/**
	 * Sets the TPN name; the string "null" clears it.
	 * 
	 * @param tPNName
	 */
	@ConfigProperty(type=String.class,
					description="The transaction identifier of the CICS mirror transaction")
	public synchronized void setTPNName(String tPNName) {
		// Same rule as the transaction name: the text "null", ignoring case and spaces, clears the
		// TPN name.
		if (tPNName != null && tPNName.trim().equalsIgnoreCase("null")) {
			tPNName = null;
		}
		String oldValue = this.tPNName;		
		this.tPNName = tPNName;
		firePropertyChange(TPN_NAME,oldValue, tPNName);
	}

    /**
     * Sets the connectionURL of provided.
     * @param connectionURL
     */
    @ConfigProperty(type=String.class, 
    				description="The URL of the CICS Transaction Gateway for this connection",
    				defaultValue="local:")
    public synchronized void setConnectionURL(String connectionURL) {
        String oldValue = this.connectionURL;
        this.connectionURL = connectionURL;
        firePropertyChange("connectionURL", oldValue, connectionURL);
        // Local mode is chosen by a case-insensitive "local:" prefix after trimming. For example,
        // " LOCAL:" gives local, and a null URL gives remote.
        if (connectionURL != null && connectionURL.trim().toLowerCase().startsWith("local:")) {
        	local = true;
        }
        else {
        	local = false;        	
        }
    }
	
    /**
     * Sets the serverName if provided.
     * @param serverName
     */
    @ConfigProperty(type=String.class,
    				description="The name of the target CICS server for this connection")
    public synchronized void setServerName(String serverName) {
    	
        // A blank server name is stored as null, so later code sees only null or a non-blank name.
        if (serverName != null && serverName.trim().length() == 0) {
            serverName = null;
        }
        String oldValue = this.serverName;
        this.serverName = serverName;
        firePropertyChange("serverName", oldValue, serverName);
    }
	
    /**
     * Sets the userName if provided.
     * @param userName
     */
    @ConfigProperty(type=String.class,
    				description="The default user name that requests through " +
    						    "this connection use")
    public synchronized void setUserName(String userName) {
        if (userName != null && userName.trim().length() == 0) {
            userName = null;
        }
        String oldValue = this.userName;
        this.userName = userName;
        firePropertyChange("userName", oldValue, userName);
    }
	
    /**
     * Sets the requestExits if provided.
     * @param requestExits
     */
    @ConfigProperty(type=String.class,
    				description="The class name of the request exits called " +
    						    "during the execution of interactions")
    public synchronized void setRequestExits(String requestExits) {

        if (requestExits != null && requestExits.trim().length() == 0) {
            requestExits = null;
        }
        String oldValue = this.requestExits;
        this.requestExits = requestExits;
        firePropertyChange("requestExits", oldValue, requestExits);
    }
	
    /**
     * Deprecated; the value is ignored.
     * @param traceRequests
     */
    public synchronized void setTraceRequests(String traceRequests) {
    	// The argument is ignored, so getTraceRequests always returns the default "off".
    	return;
    }

	// Deprecated
    public String getTraceRequests() {
        return traceRequests;
    }
	
	/**
	 * Sets the applid if provided.
	 * @param applid
	 */
	@ConfigProperty(type=String.class,
					description="The APPLID for application using this connection")
	public synchronized void setApplid(String applid) {
		if (applid != null && applid.trim().length() == 0) {
			applid = null;
		}
		String oldValue = this.applid;
		this.applid = applid;
		firePropertyChange("applid", oldValue, applid); 
	}
	
	/**
	 * Sets the applidQualifier if provided.
	 * @param applidQualifier
	 */
	@ConfigProperty(type=String.class,
					description="The APPLID qualifier for applications using this connection")
	
	public synchronized void setApplidQualifier(String applidQualifier) {
		if (applidQualifier != null && applidQualifier.trim().length() == 0) {
			applidQualifier = null;
		}
		String oldValue = this.applidQualifier;
		this.applidQualifier = applidQualifier;
		firePropertyChange("applidQualifier", oldValue, applidQualifier); 
	}

	/**
	 * Sets the default connection password.
	 * @param newPassword
	 */
	@ConfigProperty(type=String.class,
					description="The default password or password phrase that requests " +
							    "through this connection use")
	public synchronized void setPassword(String newPassword) {

		if (newPassword != null && newPassword.trim().length() == 0) {
			newPassword = null;
		}
		// The old value is read from the current SecureString, so the password field must never be
		// null when this runs.
		String oldValue = this.password.getString();
		password = new SecureString(newPassword);
		firePropertyChange("password", oldValue, newPassword);
	}
	
	/**
	 * Sets the portNumber if the supplied parameter is a valid port number.
	 * If the supplied parameter is not a valid port number, use the default port
	 * number, 2006.
	 * @param portNo  The portNumber string to be used.
	 */
	@ConfigProperty(type=String.class,
	        		description="The port number of the CICS Transaction Gateway for this connection")
	public synchronized void setPortNumber(String portNo) {

		int old = this.portNumber;
		// Every input that is not a usable number falls back to 2006. For example, "abc", null and
		// "-5" all give 2006, while "0" is kept.
		this.portNumber = 2006;
		try {

			this.portNumber = Integer.parseInt(portNo);
			if (this.portNumber < 0)  {
				this.portNumber = 2006;
			}

		}
		catch (Exception e) {
			// Keep the default port number.
		}

		// The change event is always fired, even when the value is unchanged, with both values
		// given as strings.
		firePropertyChange("portNumber", Integer.toString(old), Integer.toString(portNumber));

	}	

	/**
	 * Sets the socketConnectTimeout. 
	 * @param value The number of milliseconds as a string.
	 */
	@ConfigProperty(type=String.class,
            		description="The number of milliseconds to wait while " +
            				    "connecting to a Gateway daemon")
	public synchronized void setSocketConnectTimeout(String value) throws InvalidPropertyException {
		int old = socketConnectTimeout;
		try {
			int temp = Integer.parseInt(value);
			// A negative value is rejected, and the stored timeout is left as it was. Zero is
			// accepted.
			if (temp < 0) { 
				// Negative timeouts are rejected.
				InvalidPropertyException ipe = new InvalidPropertyException(ClientMessages.getMessage(null, 74));
				T.ex(this, ipe);
				throw ipe;
			}
			socketConnectTimeout = temp;
			firePropertyChange("socketConnectTimeout", Integer.toString(old), Integer.toString(socketConnectTimeout));
		}
		catch (NumberFormatException nfe) {
			// The value is not a number.
			InvalidPropertyException ipe = new InvalidPropertyException(ClientMessages.getMessage(null, 74));
			ipe.initCause(nfe);
			T.ex(this, ipe);
			throw ipe;
		}
	}
	
	/**
	 * Sets the clientSecurity if provided.
	 * @param clientSecurity
	 */
	@ConfigProperty(type=String.class,
			        description="The class name of the client security exit " +
			        		    "for this connection")
	public synchronized void setClientSecurity(String clientSecurity) {
		if (clientSecurity != null && clientSecurity.trim().length() == 0) {
			clientSecurity = null;
		}
		String oldValue = this.clientSecurity;
		this.clientSecurity = clientSecurity;
		firePropertyChange("clientSecurity", oldValue, clientSecurity); 
	}
	
	/**
	 * Sets the serverSecurity if provided.
	 * @param serverSecurity
	 */
	@ConfigProperty(type=String.class,
					description="The class name of the server security exit " +
							    "for this connection requires the Gateway " +
							    "daemon to use")
	public synchronized void setServerSecurity(String serverSecurity) {
		if (serverSecurity != null && serverSecurity.trim().length() == 0) {
			serverSecurity = null;
		}
		String oldValue = this.serverSecurity;
		this.serverSecurity = serverSecurity;
		firePropertyChange("serverSecurity", oldValue, serverSecurity); 
	}
	
	/**
	 * Sets the keyRingClass used in the creation of a secure connection.
	 * 
	 * On z/OS an ESM key ring can be represented by prefixing the key ring name with "ESM:".
	 * @param keyRingClass
	 */
	@ConfigProperty(type=String.class,
					description="The location of the key store containing the " +
							    "certificates required for an SSL connection. " +
							    "On z/OS an ESM key store can be specified by " +
							    "prefixing the key store name with \"ESM:\".")
	public synchronized void setKeyRingClass(String keyRingClass) {
		if (keyRingClass != null && keyRingClass.trim().length() == 0) {
			keyRingClass = null;
		}
		String oldValue = this.keyRingClass;
		this.keyRingClass = keyRingClass;
		firePropertyChange("keyRingClass", oldValue, keyRingClass); 
	}
	
	/**
	 * Sets the keyRingPassword used in the creation of a secure connection.
	 * @param newPassword
	 */
	@ConfigProperty(type=String.class,
					description="The password required to access the key store " +
							    "for an SSL connection. Not required when an " +
							    "ESM key store is used on z/OS.")
	public synchronized void setKeyRingPassword(String newPassword) {
		if (newPassword != null && newPassword.trim().length() == 0) {
			newPassword = null;
		}
		// The old value is read from the current SecureString, so keyRingPassword must never be
		// null when this runs.
		String oldValue = this.keyRingPassword.getString();
		keyRingPassword = new SecureString(newPassword);
		firePropertyChange("keyRingPassword", oldValue, newPassword); 
	}

    /**
     *  Sets the cipher suites available for an SSL conection.
     * @param cipherSuites
     */
    @ConfigProperty(type=String.class,
    				description="The cipher suites available for an SSL connection")
    public synchronized void setCipherSuites(String cipherSuites)
    {
        if(cipherSuites!=null && cipherSuites.trim().length()==0) {
            cipherSuites=null;
        }
        String oldValue          = this.cipherSuites;
        this.cipherSuites        = cipherSuites; 
        firePropertyChange("cipherSuites", oldValue, cipherSuites);         
    } 
	
	/**
	 * Sets the traceLevel.
	 * @param traceLevel
	 */
	@ConfigProperty(type=Integer.class,
			        description="The level of CICS Transaction Gateway " +
			        		    "diagnostic trace detail")
	public synchronized void setTraceLevel(Integer traceLevel) {
		
		// The event is fired before the level changes, so its old value is the log helper's
		// current level.
		firePropertyChange("traceLevel", (new Integer(getLogHelper().getTraceLevel())), traceLevel);
		
		getLogHelper().setTraceLevel(traceLevel);
		this.traceLevel = traceLevel;
	}

    /**
     * Sets the CICS XA support level if provided.
     * @param xaSupport
     */
    @ConfigProperty(type=String.class,
    				defaultValue="off",
    				description="This connection uses XA transactions")
    public synchronized void setXaSupport(String xaSupport) {
        String oldValue = this.xaSupport;
        this.xaSupport = xaSupport;
        firePropertyChange(XA_SUPPORT, oldValue, xaSupport);
    }

    public String getXaSupport()
    {
        return xaSupport;
    }
	
	/**
	 * Sets the CICS tracking token if provided.
	 * @param trackingToken
	 *    
	 */

	@ConfigProperty(type=String.class,
					defaultValue="false",
					description="Enable Tracking Token")
	public synchronized void setTrackingToken(String trackingToken) {
		String oldValue = this.trackingToken;
		this.trackingToken = trackingToken;
		firePropertyChange("trackingToken", oldValue, trackingToken);	
	}
	
	/**
	 * @return String
	 */
	public String getTrackingtoken() {
		return trackingToken;
	}
	
	@ConfigProperty(type=Integer.class,
					defaultValue="100",
					description="For local mode, the " +
						 "number of simultaneous transactions or CICS tasks that are " +
						 "allowed over the connection when using an IPIC connection")
	public synchronized void setIpicSendSessions(Integer setting) {
		// The Integer is unboxed into an int field.
		Integer oldValue = this.sendSessions;
		this.sendSessions = setting;
		firePropertyChange(SEND_SESSIONS, oldValue, setting);	
	}
	
    /**
     *  @return Integer 
     */      
    public Integer getIpicSendSessions() {
        return this.sendSessions;
    }	

	@ConfigProperty(type=Integer.class,
					defaultValue="30",
					description="For local mode, the heartbeat" +
							    " interval when using an IPIC connection")
	public synchronized void setIpicHeartbeatInterval(Integer interval) {
		Integer oldValue = this.heartbeatInterval;
		this.heartbeatInterval = interval;
		firePropertyChange(HEARTBEAT_INTERVAL, oldValue, interval);	
	}
	
    /**
     *  @return Integer 
     */      
    public Integer getIpicHeartbeatInterval() {
        return this.heartbeatInterval;
    }	

      /*******************************************************************************
       * This method returns the TransactionSupportLevel supported by the resource
       * adapter. The following are possible values of a TransactionSupportLevel:
       *    NoTransaction
       *    LocalTransaction
       *    XATransaction
       * Each of this level is a specialization of the previous (lower) level.
       *
       * @return TransactionSupportLevel
       *         This parameter supply maximun level of transaction which is
       *         supported by the Resource Adapter
       *******************************************************************************/

	public TransactionSupportLevel getTransactionSupport() { 
		TransactionSupportLevel level = TransactionSupportLevel.LocalTransaction;
		
		// The value is matched ignoring case: "on" gives XA and "none" gives no transactions. Any
		// other value, including the default "off", gives local transactions.
		if(xaSupport.equalsIgnoreCase("on"))
			level = TransactionSupportLevel.XATransaction;
		else 
			if(xaSupport.equalsIgnoreCase("none"))
				level = TransactionSupportLevel.NoTransaction;		
		return level;
	}
			
	@ConfigProperty ( type=String.class, description="The class name of the Gateway intercept plug-in") 
  	public synchronized void setInterceptPlugin(String ecicaPlugin) {
  	
		// The event is fired before the assignment so that it carries the previous plugin name.
		firePropertyChange("interceptPlugin",interceptPlugin,ecicaPlugin);
		interceptPlugin = ecicaPlugin;
  	}
}

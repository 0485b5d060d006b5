package com.ibm.jakarta.connector2.cics;

import com.ibm.ctg.security.SecureString;

import jakarta.resource.spi.ManagedConnectionFactory;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Holds the connection settings that ECIManagedConnectionFactory's setters write, and the trace
 * that the factory and its connections share. Two factories are equal when their connection
 * settings are; the trace level is not one of them.
 */
public abstract class CICSManagedConnectionFactory implements ManagedConnectionFactory {

	private static final long serialVersionUID = 1L;

	protected String connectionURL;
	/** Set by setConnectionURL for a "local:" URL. */
	protected boolean local = false;
	protected String serverName;
	protected int portNumber = 2006;
	protected String userName;
	/** Never null: the setters read the old value from it. */
	protected SecureString password = new SecureString(null);
	protected SecureString keyRingPassword = new SecureString(null);
	protected String requestExits;
	protected String applid;
	protected String applidQualifier;
	protected int socketConnectTimeout = 0;
	protected String clientSecurity;
	protected String serverSecurity;
	protected String keyRingClass;
	protected String cipherSuites;
	protected Integer traceLevel;
	/** ECIConnection compares it with "true" and "false" on every call, so it starts as "false". */
	protected String trackingToken = "false";
	protected String interceptPlugin;
	protected boolean zOS = "z/OS".equalsIgnoreCase(System.getProperty("os.name"));

	private transient CICSLogHelper logHelper;
	private transient PropertyChangeSupport changes;
	private transient CICSConnectionFactory connectionFactory;

	public String getConnectionURL() {
		return connectionURL;
	}

	public boolean isLocal() {
		return local;
	}

	public String getServerName() {
		return serverName;
	}

	public String getPortNumber() {
		return Integer.toString(portNumber);
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password.getString();
	}

	public String getKeyRingPassword() {
		return keyRingPassword.getString();
	}

	public String getRequestExits() {
		return requestExits;
	}

	public String getApplid() {
		return applid;
	}

	public String getApplidQualifier() {
		return applidQualifier;
	}

	public String getSocketConnectTimeout() {
		return Integer.toString(socketConnectTimeout);
	}

	public String getClientSecurity() {
		return clientSecurity;
	}

	public String getServerSecurity() {
		return serverSecurity;
	}

	public String getKeyRingClass() {
		return keyRingClass;
	}

	public String getCipherSuites() {
		return cipherSuites;
	}

	public Integer getTraceLevel() {
		return traceLevel;
	}

	public String getInterceptPlugin() {
		return interceptPlugin;
	}

	/** The trace of this factory, its connection factory and its connections. */
	CICSLogHelper getLogHelper() {
		if (logHelper == null) {
			logHelper = new CICSLogHelper();
			logHelper.setTraceLevel(traceLevel);
		}
		return logHelper;
	}

	public void setLogWriter(PrintWriter out) {
		getLogHelper().setLogWriter(out);
	}

	public PrintWriter getLogWriter() {
		return getLogHelper().getLogWriter();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getChanges().addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		getChanges().removePropertyChangeListener(listener);
	}

	protected void firePropertyChange(String name, Object oldValue, Object newValue) {
		getChanges().firePropertyChange(name, oldValue, newValue);
	}

	private synchronized PropertyChangeSupport getChanges() {
		if (changes == null) {
			changes = new PropertyChangeSupport(this);
		}
		return changes;
	}

	void setConnectionFactory(CICSConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/** A connection matches when it was made with equal settings and no failure left it dirty. */
	boolean matchConnectionToFactory(ECIManagedConnection mConn) {
		return !mConn.isDirty() && equals(mConn.getManagedConnectionFactory());
	}

	private Object[] connectionSettings() {
		return new Object[] { connectionURL, serverName, portNumber, userName, password.getString(), keyRingClass,
			keyRingPassword.getString(), requestExits, applid, applidQualifier, socketConnectTimeout,
			clientSecurity, serverSecurity, cipherSuites, trackingToken, interceptPlugin };
	}

	/** Objects of another class are never equal, so subclasses may cast after this returns true. */
	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass()
			&& Arrays.equals(connectionSettings(), ((CICSManagedConnectionFactory) other).connectionSettings());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(connectionSettings());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this))
			+ " ConnectionURL=" + connectionURL + " ServerName=" + serverName + " PortNumber=" + portNumber
			+ " UserName=" + userName + " SocketConnectTimeout=" + socketConnectTimeout
			+ " TraceLevel=" + traceLevel + " TrackingToken=" + trackingToken + " zOS=" + zOS;
	}
}

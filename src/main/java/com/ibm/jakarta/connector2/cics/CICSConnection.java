package com.ibm.jakarta.connector2.cics;

import jakarta.resource.NotSupportedException;
import jakarta.resource.ResourceException;
import jakarta.resource.cci.Connection;
import jakarta.resource.cci.ConnectionMetaData;
import jakarta.resource.cci.ResultSetInfo;
import jakarta.resource.spi.ConnectionRequestInfo;

/**
 * An application's handle on a managed connection. Closing it tells the managed connection, so
 * that the server takes the connection back; a handle that the managed connection dissociated
 * holds none until it is used again. Its trace stays usable after close.
 */
public abstract class CICSConnection implements Connection {

	/** The managed connection this handle works through; null while dissociated. */
	CICSManagedConnection mc;
	/** Also set by the managed connection's cleanup, which invalidates the handles still on it. */
	boolean closed = false;
	private boolean disassociated = false;
	private final CICSLogHelper logHelper;
	private CICSConnectionFactory connectionFactory;
	private ConnectionRequestInfo requestInfo;

	CICSConnection(CICSManagedConnection mc) {
		this.mc = mc;
		logHelper = mc.getLogHelper();
	}

	boolean isClosed() {
		return closed;
	}

	public void close() throws ResourceException {
		if (!closed) {
			closed = true;
			if (mc != null) {
				mc.connectionClosed(this);
			}
		}
	}

	CICSManagedConnection getManagedConnection() throws ResourceException {
		return mc;
	}

	CICSConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	void setConnectionFactory(CICSConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	ConnectionRequestInfo getConnectionRequestInfo() {
		return requestInfo;
	}

	void setConnectionRequestInfo(ConnectionRequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}

	boolean isDisassociated() {
		return disassociated;
	}

	void setDisassociated(boolean disassociated) {
		this.disassociated = disassociated;
	}

	CICSLogHelper getLogHelper() {
		return logHelper;
	}

	public ConnectionMetaData getMetaData() throws ResourceException {
		return (ConnectionMetaData) getManagedConnection().getMetaData();
	}

	/** ECI interactions return records, never result sets. */
	public ResultSetInfo getResultSetInfo() throws ResourceException {
		throw new NotSupportedException(CICSMessageHelper.getString("ECI_CONN_NO_RESULT_SETS"));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)) + " ManagedConnection=" + mc;
	}
}

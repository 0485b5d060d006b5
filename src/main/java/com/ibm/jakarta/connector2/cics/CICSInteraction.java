package com.ibm.jakarta.connector2.cics;

import jakarta.resource.NotSupportedException;
import jakarta.resource.ResourceException;
import jakarta.resource.cci.Connection;
import jakarta.resource.cci.Interaction;
import jakarta.resource.cci.InteractionSpec;
import jakarta.resource.cci.Record;
import jakarta.resource.cci.ResourceWarning;

/**
 * Keeps the connection an interaction was made on. The interaction counts as closed once it or
 * its connection is closed.
 */
public abstract class CICSInteraction implements Interaction {

	private final Connection connection;
	private boolean closed = false;

	CICSInteraction(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	boolean isClosed() {
		return closed || (connection != null && ((CICSConnection) connection).isClosed());
	}

	public void close() throws ResourceException {
		closed = true;
	}

	CICSLogHelper getLogHelper() {
		return (connection == null) ? new CICSLogHelper() : ((CICSConnection) connection).getLogHelper();
	}

	/** The reply needs an output record to go into. */
	public Record execute(InteractionSpec spec, Record input) throws ResourceException {
		throw new NotSupportedException(CICSMessageHelper.getString("ECI_INT_INPUT_ONLY"));
	}

	/** ECI interactions raise no warnings. */
	public ResourceWarning getWarnings() {
		return null;
	}

	public void clearWarnings() {
	}
}

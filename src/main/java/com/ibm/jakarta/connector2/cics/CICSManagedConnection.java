package com.ibm.jakarta.connector2.cics;

import jakarta.resource.spi.ConnectionEventListener;
import jakarta.resource.spi.ManagedConnection;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The physical connection's side that the connection handles and interactions see: the server's
 * connection event listeners, the first of which also takes request metrics when it can, and the
 * settings that go with every request.
 */
public abstract class CICSManagedConnection implements ManagedConnection {

	/** Read directly by ECIInteraction and CCILocalTransaction, which take the first for metrics. */
	final ArrayList<ConnectionEventListener> listeners = new ArrayList<>();

	private PrintWriter logWriter;

	abstract CICSLogHelper getLogHelper();

	/** "true" or "false": whether requests carry a tracking token instead of XCT commands. */
	abstract String getTrackingToken();

	/** The name of the server that requests go to. */
	abstract String getServer();

	/** Called by a handle as it closes, so that the server can take the connection back. */
	abstract void connectionClosed(CICSConnection handle);

	public void addConnectionEventListener(ConnectionEventListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public PrintWriter getLogWriter() {
		return logWriter;
	}

	public void setLogWriter(PrintWriter logWriter) {
		this.logWriter = logWriter;
	}
}

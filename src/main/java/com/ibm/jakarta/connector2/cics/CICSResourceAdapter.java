package com.ibm.jakarta.connector2.cics;

import jakarta.resource.NotSupportedException;
import jakarta.resource.ResourceException;
import jakarta.resource.spi.ActivationSpec;
import jakarta.resource.spi.BootstrapContext;
import jakarta.resource.spi.ResourceAdapter;
import jakarta.resource.spi.endpoint.MessageEndpointFactory;

import java.io.Serializable;

import javax.transaction.xa.XAResource;

/**
 * The resource adapter's life cycle. The adapter is outbound only: it holds no state of its own,
 * each managed connection opens and closes its own gateway, so start and stop only write trace,
 * and there are no inbound endpoints to activate.
 */
public abstract class CICSResourceAdapter implements ResourceAdapter, Serializable {

	private static final long serialVersionUID = 1L;

	private transient CICSLogHelper logHelper = new CICSLogHelper();

	public void start(BootstrapContext context) {
		getLogHelper().traceEntry(this, "start()", null);
		getLogHelper().traceExit(this, "start()", null);
	}

	public void stop() {
		getLogHelper().traceEntry(this, "stop()", null);
		getLogHelper().traceExit(this, "stop()", null);
	}

	public void endpointActivation(MessageEndpointFactory factory, ActivationSpec spec) throws ResourceException {
		throw new NotSupportedException();
	}

	public void endpointDeactivation(MessageEndpointFactory factory, ActivationSpec spec) {
		// Nothing was activated.
	}

	/** Recovery goes through the managed connections' XA resources, not through the adapter. */
	public XAResource[] getXAResources(ActivationSpec[] specs) {
		return null;
	}

	CICSLogHelper getLogHelper() {
		if (logHelper == null) {
			logHelper = new CICSLogHelper();
		}
		return logHelper;
	}
}

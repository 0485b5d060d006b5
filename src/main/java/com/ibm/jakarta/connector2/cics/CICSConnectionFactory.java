package com.ibm.jakarta.connector2.cics;

import jakarta.resource.NotSupportedException;
import jakarta.resource.ResourceException;
import jakarta.resource.cci.Connection;
import jakarta.resource.cci.ConnectionFactory;
import jakarta.resource.cci.IndexedRecord;
import jakarta.resource.cci.MappedRecord;
import jakarta.resource.cci.RecordFactory;
import jakarta.resource.cci.ResourceAdapterMetaData;
import jakarta.resource.spi.ConnectionManager;
import jakarta.resource.spi.ManagedConnectionFactory;

import javax.naming.Reference;

/**
 * What applications look up: it asks the server's connection manager for connections made by its
 * managed connection factory, and leaves each handle knowing the factory it came from.
 */
public abstract class CICSConnectionFactory implements ConnectionFactory {

	private static final long serialVersionUID = 1L;

	protected ConnectionManager cm;
	protected CICSManagedConnectionFactory mcf;
	/** Built on the first getMetaData. */
	protected transient ResourceAdapterMetaData raMeta;
	private Reference reference;
	private transient CICSLogHelper logHelper;

	public CICSConnectionFactory() {
	}

	public CICSConnectionFactory(ConnectionManager cm, CICSManagedConnectionFactory mcf) {
		this.cm = cm;
		this.mcf = mcf;
	}

	public Connection getConnection() throws ResourceException {
		getLogHelper().traceEntry(this, "getConnection()", null);
		CICSConnection conn = (CICSConnection) cm.allocateConnection(mcf, null);
		conn.setConnectionFactory(this);
		getLogHelper().traceExit(this, "getConnection()", conn.toString());
		return conn;
	}

	public ManagedConnectionFactory getManagedConnectionFactory() {
		return mcf;
	}

	public ConnectionManager getConnectionManager() {
		return cm;
	}

	/** The managed connection factory's trace, or one of its own for a factory made without one. */
	CICSLogHelper getLogHelper() {
		if (mcf != null) {
			return mcf.getLogHelper();
		}
		if (logHelper == null) {
			logHelper = new CICSLogHelper();
		}
		return logHelper;
	}

	/** Mapped records are channels; ECI has no indexed records. */
	public RecordFactory getRecordFactory() throws ResourceException {
		return new RecordFactory() {
			@SuppressWarnings("unchecked")
			public <K, V> MappedRecord<K, V> createMappedRecord(String name) throws ResourceException {
				return new ECIChannelRecord(name);
			}

			public <E> IndexedRecord<E> createIndexedRecord(String name) throws ResourceException {
				throw new NotSupportedException();
			}
		};
	}

	public void setReference(Reference reference) {
		this.reference = reference;
	}

	public Reference getReference() {
		return reference;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)) + " " + mcf;
	}
}

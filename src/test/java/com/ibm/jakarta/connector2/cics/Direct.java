package com.ibm.jakarta.connector2.cics;

import example.Commarea;

import jakarta.resource.ResourceException;
import jakarta.resource.cci.Connection;
import jakarta.resource.cci.InteractionSpec;
import jakarta.resource.spi.ConnectionManager;
import jakarta.resource.spi.ConnectionRequestInfo;
import jakarta.resource.spi.LazyAssociatableConnectionManager;
import jakarta.resource.spi.ManagedConnection;
import jakarta.resource.spi.ManagedConnectionFactory;

/**
 * A connection manager as a server without a pool would be: every allocation, and every lazy
 * association, makes a new managed connection. Also the tests' short way to run a COMMAREA call.
 */
final class Direct implements ConnectionManager, LazyAssociatableConnectionManager {

	private static final long serialVersionUID = 1L;

	ManagedConnection last;

	public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cri) throws ResourceException {
		last = mcf.createManagedConnection(null, cri);
		return last.getConnection(null, cri);
	}

	public void associateConnection(Object connection, ManagedConnectionFactory mcf, ConnectionRequestInfo cri) throws ResourceException {
		last = mcf.createManagedConnection(null, cri);
		last.associateConnection(connection);
	}

	public void inactiveConnectionClosed(Object connection, ManagedConnectionFactory mcf) {
	}

	/** A factory for a new managed connection factory on server CICSA. */
	static ECIConnectionFactory factory(ECIManagedConnectionFactory mcf) throws ResourceException {
		if (mcf.getServerName() == null) {
			mcf.setServerName("CICSA");
		}
		return (ECIConnectionFactory) mcf.createConnectionFactory(new Direct());
	}

	/** Runs one SYNC_SEND_RECEIVE of the program with the text as COMMAREA; answers the reply. */
	static String call(Connection connection, String program, String text) throws ResourceException {
		Commarea reply = new Commarea("");
		connection.createInteraction().execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND_RECEIVE, program), new Commarea(text), reply);
		return reply.toString();
	}
}

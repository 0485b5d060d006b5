/*
 * Tests check ECIManagedConnectionFactory's setters, its matching of managed connections, the
 * reassociation of a dissociated handle, commarea and reply lengths, CommException when the
 * in-process BackEnd is unreachable, trace output at each level, z/OS local mode and the migrator
 * property names. Connections are obtained through Direct.factory, and calls go through
 * Direct.call. BackEnd reachability and the os.name property are process-wide, so each test that
 * changes them restores them in finally.
 */
package com.ibm.jakarta.connector2.cics;

import static com.ibm.jakarta.connector2.cics.Direct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.connector2.migrator.PropertyName;

import eis.BackEnd;

import jakarta.resource.NotSupportedException;
import jakarta.resource.cci.Connection;
import jakarta.resource.spi.CommException;
import jakarta.resource.spi.InvalidPropertyException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The factory's rules, the managed connection's matching and association, trace and the migrator. */
class ManagedConnectionFactoryTest {

	@Test
	void settersNormaliseWhatTheyAreGiven() throws Exception {
		ECIManagedConnectionFactory mcf = new ECIManagedConnectionFactory();
		// A blank applid and the text NULL with spaces both read back as null, and a negative port
		// reads back as 2006.
		mcf.setApplid("  ");
		assertNull(mcf.getApplid());
		mcf.setTranName(" NULL ");
		assertNull(mcf.getTranName());
		mcf.setPortNumber("-5");
		assertEquals("2006", mcf.getPortNumber());
		mcf.setSocketConnectTimeout("100");
		// A non-numeric timeout throws InvalidPropertyException and leaves the earlier value of
		// 100 in place.
		assertThrows(InvalidPropertyException.class, () -> mcf.setSocketConnectTimeout("soon"));
		assertEquals("100", mcf.getSocketConnectTimeout());
	}

	@Test
	void aConnectionMatchesOnlyItsFactorysTranAndTpnNames() throws Exception {
		ECIManagedConnectionFactory a = new ECIManagedConnectionFactory();
		a.setServerName("CICSA");
		a.setTranName("TRNA");
		ECIManagedConnection mc = (ECIManagedConnection) a.createManagedConnection(null, null);
		// With null subject and request info, a factory matches the connection it created.
		assertSame(mc, a.matchManagedConnections(Set.of(mc), null, null));

		ECIManagedConnectionFactory b = new ECIManagedConnectionFactory();
		b.setServerName("CICSA");
		b.setTranName("TRNB");
		// On the same server, a different tran name does not match, and neither does a matching
		// tran name with a TPN name set that the connection was not created with.
		assertNull(b.matchManagedConnections(Set.of(mc), null, null));
		b.setTranName("TRNA");
		b.setTPNName("CPMI");
		assertNull(b.matchManagedConnections(Set.of(mc), null, null));
	}

	@Test
	void aDissociatedHandleReassociatesOnUse() throws Exception {
		BackEnd.install("LAZY", c -> c.commarea = "ok".getBytes());
		ECIConnectionFactory cf = Direct.factory(new ECIManagedConnectionFactory());
		ECIConnection c = (ECIConnection) cf.getConnection();
		ECIManagedConnection first = (ECIManagedConnection) c.getManagedConnection();
		// The handle becomes disassociated; its next call reassociates it, and it ends up on a
		// different managed connection from the first.
		first.dissociateConnections();
		assertTrue(c.isDisassociated());
		assertEquals("ok", call(c, "LAZY", ""));
		assertFalse(c.isDisassociated());
		assertNotSame(first, c.getManagedConnection());
	}

	@Test
	void commareaAndReplyLengthsCutAndPad() throws Exception {
		// The reply is the length of the commarea the program received followed by -reply, so the
		// test can read back how many bytes arrived.
		BackEnd.install("LENGTH", c -> c.commarea = (c.commarea.length + "-reply").getBytes());
		Connection c = Direct.factory(new ECIManagedConnectionFactory()).getConnection();
		example.Commarea out = new example.Commarea("");
		// Worked example: abc with a commarea length of 10 is padded by Gateway's Arrays.copyOf to
		// 10 bytes, the program replies 10-reply, and a reply length of 2 cuts that to 10. Without
		// lengths, abc travels as 3 bytes and the reply is 3-reply.
		c.createInteraction().execute(new ECIInteractionSpec(jakarta.resource.cci.InteractionSpec.SYNC_SEND_RECEIVE,
			"LENGTH", 0, 10, 2), new example.Commarea("abc"), out);
		assertEquals("10", out.toString());
		assertEquals("3-reply", call(c, "LENGTH", "abc"));
	}

	@Test
	void anUnreachableBackEndGivesCommException() throws Exception {
		Connection c = Direct.factory(new ECIManagedConnectionFactory()).getConnection();
		// Once the back end is unreachable, both a call on an existing connection and opening a
		// new connection fail with CommException.
		BackEnd.setReachable(false);
		try {
			assertThrows(CommException.class, () -> call(c, "LENGTH", ""));
			assertThrows(CommException.class, () -> Direct.factory(new ECIManagedConnectionFactory()).getConnection());
		} finally {
			BackEnd.setReachable(true);
		}
	}

	@Test
	void traceAppearsFromTheConfiguredLevelOnly() throws Exception {
		ECIManagedConnectionFactory mcf = new ECIManagedConnectionFactory();
		StringWriter log = new StringWriter();
		mcf.setLogWriter(new PrintWriter(log));
		// Level 2 writes ENTRY lines but no DEBUG lines, and level 3 adds DEBUG. At level 1,
		// getting and closing a connection leaves the log length unchanged.
		mcf.setTraceLevel(2);
		Connection c = Direct.factory(mcf).getConnection();
		c.close();
		assertTrue(log.toString().contains("ENTRY createManagedConnection()"));
		assertFalse(log.toString().contains("DEBUG"));
		mcf.setTraceLevel(3);
		Direct.factory(mcf).getConnection();
		assertTrue(log.toString().contains("DEBUG"));
		mcf.setTraceLevel(1);
		int before = log.toString().length();
		Direct.factory(mcf).getConnection().close();
		assertEquals(before, log.toString().length());
	}

	@Test
	void zosLocalModeDecidesRrsThreadIdentityAndLocalTransactions() throws Exception {
		String os = System.getProperty("os.name");
		// os.name reads z/OS only while the constructor runs and is restored straight after, so
		// the later assertions show that the factory keeps the z/OS setting it saw at
		// construction.
		System.setProperty("os.name", "z/OS");
		ECIManagedConnectionFactory mcf;
		try {
			mcf = new ECIManagedConnectionFactory();
		} finally {
			System.setProperty("os.name", os);
		}
		// A local: URL with a plain server name gives RRS transactions and ALLOWED thread
		// identity, and local transactions are then not supported.
		mcf.setConnectionURL("local:");
		mcf.setServerName("CICSA");
		assertEquals(Boolean.TRUE, mcf.getRRSTransactional());
		assertEquals("ALLOWED", mcf.getThreadIdentitySupport());
		ECIConnectionFactory cf = Direct.factory(mcf);
		assertThrows(NotSupportedException.class, () -> cf.getConnection().getLocalTransaction());
		assertFalse(cf.getMetaData().supportsLocalTransactionDemarcation());
		// An ipic server name turns RRS off, even with a malformed port, and a tcp URL gives
		// NOTALLOWED.
		mcf.setServerName("ipic://host:1234");
		assertEquals(Boolean.FALSE, mcf.getRRSTransactional());
		mcf.setServerName("ipic://:x");
		assertEquals(Boolean.FALSE, mcf.getRRSTransactional());
		mcf.setConnectionURL("tcp://gateway");
		assertEquals("NOTALLOWED", mcf.getThreadIdentitySupport());

		// Built without os.name set to z/OS, a factory with a local: URL is not RRS transactional.
		ECIManagedConnectionFactory here = new ECIManagedConnectionFactory();
		here.setConnectionURL("local:");
		assertEquals(Boolean.FALSE, here.getRRSTransactional());
	}

	@Test
	void propertyClassesNameTheirPropertiesToTheMigrator() {
		PropertyName[] names = { new ECICommareaLengthProperty(), new ECIExecuteTimeoutProperty(),
			new ECIFunctionNameProperty(), new ECIInteractionVerbProperty() };
		String[] expected = { "commareaLength", "executeTimeout", "functionName", "interactionVerb" };
		for (int i = 0; i < names.length; i++) {
			// Each property class reports its camel-case property name, and none reports a changed
			// type.
			assertEquals(expected[i], names[i].getName());
			assertFalse(names[i].isTypeChanged());
		}
	}
}

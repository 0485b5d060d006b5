/*
 * Integration tests of the adapter inside a pool: how pool properties reach the factory's setters,
 * connections with and without an ECIConnectionSpec, pool reuse and matching, COMMAREA calls and
 * the exception for each failure, metadata, and closing. The tests share one Host, and boot
 * installs two back-end programs: ECHO, which reports what reached it, and FAILS, which always
 * abends. Each test creates its own pool under its own name, with its own pool options and
 * properties.
 */
package com.ibm.jakarta.connector2.cics;

import static com.ibm.jakarta.connector2.cics.Direct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eis.BackEnd;
import example.Commarea;
import example.Host;

import jakarta.resource.ResourceException;
import jakarta.resource.cci.Connection;
import jakarta.resource.cci.ConnectionFactory;
import jakarta.resource.cci.ConnectionSpec;
import jakarta.resource.cci.Interaction;
import jakarta.resource.cci.InteractionSpec;
import jakarta.resource.spi.IllegalStateException;
import jakarta.resource.spi.TransactionSupport.TransactionSupportLevel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pool configuration, connections, COMMAREA calls, metadata and closing, with the adapter deployed
 * in embedded GlassFish.
 */
class CoreIT {

	private static Host host;

	@BeforeAll
	static void boot() throws Exception {
		host = Host.shared();
		// ECHO answers user id, transaction name and input text joined by "|"; a missing user or
		// tran name prints as "null", as in "null|null|hello".
		BackEnd.install("ECHO", c -> c.commarea = (c.userId + "|" + c.request.tranName + "|"
			+ new String(c.commarea, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		// The abend code ABCD reaches the caller as the ResourceException's error code.
		BackEnd.install("FAILS", c -> {
			throw new BackEnd.Abend("ABCD");
		});
	}

	/**
	 * Unwraps a connection handle to its managed connection, so tests can compare which physical
	 * connection the pool handed out.
	 */
	private static ECIManagedConnection managed(Connection c) throws ResourceException {
		return (ECIManagedConnection) ((ECIConnection) c).getManagedConnection();
	}

	@Test
	void poolPropertiesReachTheFactoryThroughItsSetters() throws Exception {
		// Odd values are deliberate: a URL with a leading blank still counts as local, "null" for
		// TranName becomes null, the non-numeric port is not kept and the getter answers "2006",
		// and XaSupport ON selects XA transactions.
		ConnectionFactory cf = host.pool("eis/config", new String[0], "ConnectionURL= local:", "ServerName=CICSB",
			"TranName=null", "TPNName=CPMI", "PortNumber=abc", "SocketConnectTimeout=2500", "XaSupport=ON");
		ECIManagedConnectionFactory mcf = (ECIManagedConnectionFactory) ((ECIConnectionFactory) cf).getManagedConnectionFactory();
		assertTrue(mcf.isLocal());
		assertNull(mcf.getTranName());
		assertEquals("CPMI", mcf.getTPNName());
		assertEquals("2006", mcf.getPortNumber());
		assertEquals(TransactionSupportLevel.XATransaction, mcf.getTransactionSupport());
		cf.getConnection().close();
		// The back end records the settings of each connection it opens; the last entry belongs to
		// the connection just opened.
		List<Properties> opened = BackEnd.connections();
		Properties settings = opened.get(opened.size() - 1);
		assertEquals("CICSB", settings.getProperty("serverName"));
		assertEquals("2500", settings.getProperty("socketConnectTimeout"));

		// A negative socket timeout makes the pool or the connection fail.
		assertThrows(Exception.class, () -> host.pool("eis/negative", new String[0], "SocketConnectTimeout=-1").getConnection());
	}

	@Test
	void connectionsComeWithAndWithoutSpecAndTheSpecUserReachesTheProgram() throws Exception {
		ConnectionFactory cf = host.pool("eis/specs", new String[0], "ServerName=CICSA", "TranName=TRNA");
		Connection plain = cf.getConnection();
		// Without a spec no user reaches the program, but the pool's TranName does.
		assertEquals("null|TRNA|x", call(plain, "ECHO", "x"));
		plain.close();
		Connection alice = cf.getConnection(new ECIConnectionSpec("ALICE", "secret"));
		assertEquals("ALICE|TRNA|x", call(alice, "ECHO", "x"));
		alice.close();
		// A ConnectionSpec of any other type is refused.
		assertThrows(CICSUserInputException.class, () -> cf.getConnection(new ConnectionSpec() {
		}));
	}

	@Test
	void thePoolReusesAClosedConnectionOnlyWhileItMatches() throws Exception {
		// Matching is enabled and the steady pool size is zero, so reuse depends only on the
		// managed connection matching the request.
		ConnectionFactory cf = host.pool("eis/match", new String[] { "--matchconnections=true", "--steadypoolsize=0" },
			"ServerName=CICSA", "TranName=TRNM");
		Connection first = cf.getConnection();
		ECIManagedConnection mc = managed(first);
		first.close();
		Connection second = cf.getConnection();
		assertSame(mc, managed(second));
		second.close();
		// A dirty managed connection no longer matches, so the next request gets a new one.
		mc.setDirty(true);
		Connection third = cf.getConnection();
		assertNotSame(mc, managed(third));
		third.close();
	}

	@Test
	void aCommareaCallGivesTheReplyAndEachFailureItsException() throws Exception {
		ConnectionFactory cf = host.pool("eis/calls", new String[0], "ServerName=CICSA");
		Connection c = cf.getConnection();
		assertEquals("null|null|hello", call(c, "ECHO", "hello"));

		Interaction i = c.createInteraction();
		Commarea in = new Commarea("x");
		Commarea out = new Commarea("");
		// An empty program name, a null spec and a foreign spec are each refused before anything
		// is sent.
		assertThrows(CICSUserInputException.class, () -> i.execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND_RECEIVE, ""), in, out));
		assertThrows(CICSUserInputException.class, () -> i.execute(null, in, out));
		assertThrows(CICSUserInputException.class, () -> i.execute(new InteractionSpec() {
		}, in, out));
		// An unknown program fails with a message that names it.
		ResourceException missing = assertThrows(ResourceException.class, () -> call(c, "NOSUCH", "x"));
		assertTrue(missing.getMessage().contains("NOSUCH"));
		ResourceException abend = assertThrows(ResourceException.class, () -> call(c, "FAILS", "x"));
		assertEquals("ABCD", abend.getErrorCode());

		i.close();
		// A closed interaction refuses calls, and closing the connection also closes interactions
		// still open on it.
		assertThrows(IllegalStateException.class, () -> i.execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND_RECEIVE, "ECHO"), in, out));
		Interaction open = c.createInteraction();
		c.close();
		assertThrows(IllegalStateException.class, () -> open.execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND_RECEIVE, "ECHO"), in, out));
	}

	@Test
	void factoryConnectionAndManagedConnectionAnswerTheirMetaData() throws Exception {
		ConnectionFactory cf = host.pool("eis/meta", new String[0], "ServerName=CICSA");
		assertEquals("IBM", cf.getMetaData().getAdapterVendorName());
		assertEquals("9.3.0.0", cf.getMetaData().getAdapterVersion());
		assertEquals(List.of(ECIInteractionSpec.class.getName()), List.of(cf.getMetaData().getInteractionSpecsSupported()));
		Connection c = cf.getConnection(new ECIConnectionSpec("BOB", "pw"));
		assertEquals("CICS", c.getMetaData().getEISProductName());
		assertEquals("BOB", c.getMetaData().getUserName());
		assertEquals(BackEnd.VERSION, managed(c).getMetaData().getEISProductVersion());
		c.close();
	}

	@Test
	void closingAConnectionClosesItsInteractionsAndReturnsItToThePool() throws Exception {
		// With one connection at most and a 2000 ms wait, the second getConnection succeeds only
		// if close returned the managed connection to the pool.
		ConnectionFactory cf = host.pool("eis/close", new String[] { "--steadypoolsize=0", "--maxpoolsize=1", "--maxwait=2000" },
			"ServerName=CICSA");
		Connection c = cf.getConnection();
		ECIInteraction i = (ECIInteraction) c.createInteraction();
		c.close();
		assertTrue(i.isClosed());
		assertThrows(IllegalStateException.class, () -> c.createInteraction());
		assertThrows(IllegalStateException.class, () -> c.getLocalTransaction());
		Connection again = cf.getConnection();
		assertNotNull(call(again, "ECHO", "x"));
		again.close();
		// After close the handle is still not marked disassociated.
		assertFalse(((ECIConnection) again).isDisassociated());
	}
}

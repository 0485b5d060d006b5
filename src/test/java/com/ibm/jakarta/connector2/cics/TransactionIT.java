/*
 * Integration tests deploy the adapter through the shared Host and look up the container's
 * TransactionManager by JNDI. They drive CCI local transactions, JTA transactions over a
 * local-only pool, and XA with one and with two pools. Each step calls a program with a fresh
 * marker name so that the matching unit of work in BackEnd's record can be found, and the test
 * asserts on that unit's programs, outcome and prepared flag.
 */
package com.ibm.jakarta.connector2.cics;

import static com.ibm.jakarta.connector2.cics.Direct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eis.BackEnd;
import example.Host;

import jakarta.resource.cci.Connection;
import jakarta.resource.cci.ConnectionFactory;
import jakarta.resource.cci.LocalTransaction;
import jakarta.resource.spi.LocalTransactionException;
import jakarta.transaction.TransactionManager;

import java.util.List;

import javax.naming.InitialContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Local and XA transactions, with the adapter deployed in embedded GlassFish. */
class TransactionIT {

	private static Host host;
	private static TransactionManager tm;

	@BeforeAll
	static void boot() throws Exception {
		host = Host.shared();
		tm = (TransactionManager) new InitialContext().lookup("java:appserver/TransactionManager");
		// WORK does nothing, and BREAKS throws so that calling it ends as a program failure.
		BackEnd.install("WORK", c -> {
		});
		BackEnd.install("BREAKS", c -> {
			throw new IllegalStateException("broken");
		});
	}

	/** The latest unit of work that ran the given program. */
	private static BackEnd.UnitOfWork unitOf(String marker) {
		// The search walks from the newest unit, so a marker that ran more than once yields its
		// latest unit of work.
		List<BackEnd.UnitOfWork> units = BackEnd.unitsOfWork();
		for (int i = units.size() - 1; i >= 0; i--) {
			if (units.get(i).programs.contains(marker)) {
				return units.get(i);
			}
		}
		throw new AssertionError("no unit of work ran " + marker);
	}

	private static void work(Connection c, String marker) throws Exception {
		// A no-op handler is installed under the marker, so that the unit of work found later is
		// the one this call ran in.
		BackEnd.install(marker, x -> {
		});
		call(c, marker, "");
	}

	@Test
	void anApplicationsLocalTransactionCommitsOrBacksOutItsCalls() throws Exception {
		ConnectionFactory cf = host.pool("eis/cci", new String[0], "ServerName=CICSA");
		Connection c = cf.getConnection();
		LocalTransaction tx = c.getLocalTransaction();
		tx.begin();
		work(c, "CCI1");
		call(c, "WORK", "");
		tx.commit();
		assertEquals(List.of("CCI1", "WORK"), unitOf("CCI1").programs);
		assertEquals("COMMITTED", unitOf("CCI1").outcome);
		// A second commit without a begin throws LocalTransactionNotStartedException.
		assertThrows(LocalTransactionNotStartedException.class, tx::commit);

		tx.begin();
		work(c, "CCI2");
		tx.rollback();
		assertEquals("BACKED_OUT", unitOf("CCI2").outcome);

		tx.begin();
		work(c, "CCI3");
		// After BREAKS fails inside the transaction, commit throws LocalTransactionException with
		// code LTE4, and the unit's outcome is ROLLED_BACK rather than the BACKED_OUT that an
		// explicit rollback gives.
		assertThrows(Exception.class, () -> call(c, "BREAKS", ""));
		LocalTransactionException failed = assertThrows(LocalTransactionException.class, tx::commit);
		assertEquals("LTE4", failed.getErrorCode());
		assertEquals("ROLLED_BACK", unitOf("CCI3").outcome);
		c.close();
	}

	@Test
	void theContainersLocalTransactionFollowsTheJtaTransaction() throws Exception {
		// With XaSupport off, the container runs a local transaction under the JTA one: both calls
		// land in one unit of work, which commits at tm.commit even though the connection was
		// closed first.
		ConnectionFactory cf = host.pool("eis/local", new String[0], "ServerName=CICSA", "XaSupport=off");
		tm.begin();
		Connection c = cf.getConnection();
		work(c, "JTA1");
		call(c, "WORK", "");
		c.close();
		tm.commit();
		assertEquals(List.of("JTA1", "WORK"), unitOf("JTA1").programs);
		assertEquals("COMMITTED", unitOf("JTA1").outcome);

		tm.begin();
		Connection d = cf.getConnection();
		work(d, "JTA2");
		d.close();
		tm.rollback();
		assertEquals("BACKED_OUT", unitOf("JTA2").outcome);
	}

	@Test
	void xaBranchesCommitOnePhaseAloneAndTwoPhaseTogether() throws Exception {
		ConnectionFactory one = host.pool("eis/xa1", new String[0], "ServerName=CICSA", "XaSupport=on");
		ConnectionFactory two = host.pool("eis/xa2", new String[0], "ServerName=CICSB", "XaSupport=on");
		tm.begin();
		Connection c = one.getConnection();
		work(c, "XA1");
		c.close();
		tm.commit();
		assertEquals("COMMITTED", unitOf("XA1").outcome);
		// A single branch commits without being prepared, and its unit id does not start with
		// call-.
		assertFalse(unitOf("XA1").prepared || unitOf("XA1").id.startsWith("call-"));

		tm.begin();
		Connection d = one.getConnection();
		work(d, "XA2");
		d.close();
		tm.rollback();
		assertEquals("BACKED_OUT", unitOf("XA2").outcome);

		tm.begin();
		Connection e = one.getConnection();
		Connection f = two.getConnection();
		work(e, "XA3");
		work(f, "XA4");
		e.close();
		f.close();
		// Branches on two pools with different servers are both prepared and then committed.
		tm.commit();
		assertTrue(unitOf("XA3").prepared && unitOf("XA4").prepared);
		assertEquals("COMMITTED", unitOf("XA3").outcome);
		assertEquals("COMMITTED", unitOf("XA4").outcome);
	}
}

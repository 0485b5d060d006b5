/*
 * Tests drive the managed connection's transaction members without a container. One checks the
 * listener events of CCI local transactions and shows that a commit failing with CommException
 * leaves the connection dirty. The other runs XAResource start, end, prepare, recover and commit,
 * including recovery through a second connection, and checks the XAException code of each misuse.
 * The xid helper makes identifiers that share one global id and differ only in their branch byte,
 * and BackEnd reachability is always restored in finally.
 */
package com.ibm.jakarta.connector2.cics;

import static com.ibm.jakarta.connector2.cics.Direct.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ctg.util.CTGXid;

import eis.BackEnd;

import jakarta.resource.cci.Connection;
import jakarta.resource.spi.CommException;
import jakarta.resource.spi.ConnectionEvent;
import jakarta.resource.spi.ConnectionEventListener;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

/** The managed connection's transaction members, driven directly. */
class TransactionTest {

	private static Xid xid(int branch) {
		// Format 7, global id {1, 2, 3} and a one-byte branch qualifier, so xid(1) and xid(9)
		// differ only in branch.
		return new CTGXid(new Xid() {
			public int getFormatId() {
				return 7;
			}

			public byte[] getGlobalTransactionId() {
				return new byte[] { 1, 2, 3 };
			}

			public byte[] getBranchQualifier() {
				return new byte[] { (byte) branch };
			}
		});
	}

	@Test
	void cciTransactionsFireTheirEventsAndAnUnreachableCommitLeavesTheConnectionDirty() throws Exception {
		BackEnd.install("EVENTS", c -> {
		});
		Connection c = Direct.factory(new ECIManagedConnectionFactory()).getConnection();
		ECIManagedConnection mc = (ECIManagedConnection) ((ECIConnection) c).getManagedConnection();
		List<Integer> events = new ArrayList<>();
		// Only the three local transaction events are recorded, by id, in the order they fire.
		mc.addConnectionEventListener(new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent e) {
			}

			public void localTransactionStarted(ConnectionEvent e) {
				events.add(e.getId());
			}

			public void localTransactionCommitted(ConnectionEvent e) {
				events.add(e.getId());
			}

			public void localTransactionRolledback(ConnectionEvent e) {
				events.add(e.getId());
			}

			public void connectionErrorOccurred(ConnectionEvent e) {
			}
		});
		c.getLocalTransaction().begin();
		assertEquals(3, mc.getTranMode());
		c.getLocalTransaction().commit();
		c.getLocalTransaction().begin();
		c.getLocalTransaction().rollback();
		assertEquals(List.of(ConnectionEvent.LOCAL_TRANSACTION_STARTED, ConnectionEvent.LOCAL_TRANSACTION_COMMITTED,
			ConnectionEvent.LOCAL_TRANSACTION_STARTED, ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK), events);

		c.getLocalTransaction().begin();
		call(c, "EVENTS", "");
		// The transaction did a call before the back end became unreachable, so commit fails with
		// CommException and the managed connection is then dirty.
		BackEnd.setReachable(false);
		try {
			assertThrows(CommException.class, () -> c.getLocalTransaction().commit());
		} finally {
			BackEnd.setReachable(true);
		}
		assertTrue(mc.isDirty());
	}

	@Test
	void aPreparedBranchIsRecoveredAndCommittedAndXaErrorsCarryTheirCodes() throws Exception {
		BackEnd.install("BRANCH", c -> {
		});
		Connection c = Direct.factory(new ECIManagedConnectionFactory()).getConnection();
		XAResource xa = ((ECIConnection) c).getManagedConnection().getXAResource();
		Xid xid = xid(1);
		xa.start(xid, XAResource.TMNOFLAGS);
		call(c, "BRANCH", "");
		// Ending a branch that was never started gives XAER_INVAL, and the started branch can
		// still be ended normally afterwards.
		assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class, () -> xa.end(xid(9), XAResource.TMSUCCESS)).errorCode);
		xa.end(xid, XAResource.TMSUCCESS);
		// The branch did a call, so prepare answers XA_OK.
		assertEquals(XAResource.XA_OK, xa.prepare(xid));

		ECIConnection d = (ECIConnection) Direct.factory(new ECIManagedConnectionFactory()).getConnection();
		XAResource other = d.getManagedConnection().getXAResource();
		// A connection from a separate factory returns nothing for recover with TMNOFLAGS, while
		// TMSTARTRSCAN lists the prepared xid; committing from this connection removes it from the
		// next scan.
		assertArrayEquals(new Xid[0], other.recover(XAResource.TMNOFLAGS));
		assertTrue(List.of(other.recover(XAResource.TMSTARTRSCAN)).contains(xid));
		other.commit(xid, false);
		assertTrue(!List.of(other.recover(XAResource.TMSTARTRSCAN)).contains(xid));

		Xid idle = xid(2);
		xa.start(idle, XAResource.TMNOFLAGS);
		xa.end(idle, XAResource.TMSUCCESS);
		// A branch that made no calls prepares as XA_RDONLY.
		assertEquals(XAResource.XA_RDONLY, xa.prepare(idle));
		Xid unprepared = xid(3);
		xa.start(unprepared, XAResource.TMNOFLAGS);
		xa.end(unprepared, XAResource.TMSUCCESS);
		// Two-phase commit of an unprepared branch gives XAER_PROTO, rolling back an unknown xid
		// gives XAER_NOTA, and starting with TMFAIL gives XAER_INVAL.
		assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> xa.commit(unprepared, false)).errorCode);
		assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xa.rollback(xid(4))).errorCode);
		assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class, () -> xa.start(xid(5), XAResource.TMFAIL)).errorCode);
	}
}

/*
 * Integration tests that run channel (container) calls and split send/receive calls through one
 * pooled connection factory, which boot obtains and all tests share. boot installs three back-end
 * programs: GREET rewrites the channel's containers, LATER prefixes the COMMAREA, and SLOW blocks
 * on the shared RELEASE latch. The deferred test counts RELEASE down at its end, so any SLOW call
 * still blocked can then return.
 */
package com.ibm.jakarta.connector2.cics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eis.BackEnd;
import example.Commarea;
import example.Host;

import jakarta.resource.NotSupportedException;
import jakarta.resource.ResourceException;
import jakarta.resource.cci.Connection;
import jakarta.resource.cci.ConnectionFactory;
import jakarta.resource.cci.Interaction;
import jakarta.resource.cci.InteractionSpec;
import jakarta.resource.cci.Record;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Channel calls and deferred replies, with the adapter deployed in embedded GlassFish. */
class ChannelAndDeferredIT {

	/**
	 * SLOW waits on this latch; it opens once, when the deferred test ends.
	 */
	private static final CountDownLatch RELEASE = new CountDownLatch(1);
	private static ConnectionFactory cf;

	@BeforeAll
	static void boot() throws Exception {
		cf = Host.shared().pool("eis/channels", new String[0], "ServerName=CICSA");
		BackEnd.install("GREET", c -> {
			// GREET joins NAME with the byte length of OBJ, so NAME "Ada" and OBJ from
			// Commarea("xyz") give "Hello Ada 3".
			c.containers.put("GREETING", "Hello " + c.containers.get("NAME") + " " + ((byte[]) c.containers.get("OBJ")).length);
			byte[] data = (byte[]) c.containers.get("DATA");
			// Swaps the first two bytes of DATA, so {1, 2} comes back as {2, 1}; DATA needs at
			// least two bytes.
			c.containers.put("DATA", new byte[] { data[1], data[0] });
			// The program removes OBJ so the test can see that back-end deletions reach the
			// caller's record.
			c.containers.remove("OBJ");
		});
		BackEnd.install("LATER", c -> c.commarea = ("later " + new String(c.commarea)).getBytes());
		BackEnd.install("SLOW", c -> RELEASE.await());
	}

	@Test
	void aChannelCallTakesTheProgramsContainersBack() throws Exception {
		ECIChannelRecord record = new ECIChannelRecord("CHAN");
		record.put("NAME", "Ada");
		record.put("DATA", new byte[] { 1, 2 });
		record.put("OBJ", new Commarea("xyz"));
		record.put("GONE", "soon");
		// GONE is deleted by the caller before the call and is absent from the record afterwards.
		record.markDeleted("GONE");
		Connection c = cf.getConnection();
		c.createInteraction().execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND_RECEIVE, "GREET"), record, record);
		c.close();
		// The record now holds exactly the program's containers: OBJ was removed by the program,
		// GONE was deleted by the caller, and GREETING was added.
		assertEquals(Set.of("NAME", "DATA", "GREETING"), record.keySet());
		assertEquals("Hello Ada 3", record.get("GREETING"));
		assertArrayEquals(new byte[] { 2, 1 }, (byte[]) record.get("DATA"));

		ECIChannelRecord other = new ECIChannelRecord("OUT");
		Connection d = cf.getConnection();
		// OBJ is now a one-byte array, so the greeting ends in 1.
		record.put("OBJ", new byte[1]);
		// With a separate output record the reply goes into other, and the input record keeps the
		// OBJ that the program removed.
		d.createInteraction().execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND_RECEIVE, "GREET"), record, other);
		d.close();
		assertEquals("Hello Ada 1", other.get("GREETING"));
		assertTrue(record.containsKey("OBJ"));

		// A bare Record with no container data, which the adapter refuses as input with
		// CICSUserInputException.
		Record plain = new Record() {
			public String getRecordName() {
				return "PLAIN";
			}

			public void setRecordName(String name) {
			}

			public String getRecordShortDescription() {
				return null;
			}

			public void setRecordShortDescription(String description) {
			}

			@Override
			public Object clone() {
				return this;
			}
		};
		Connection e = cf.getConnection();
		assertThrows(CICSUserInputException.class, () -> e.createInteraction().execute(
			new ECIInteractionSpec(InteractionSpec.SYNC_SEND_RECEIVE, "GREET"), plain, record));
		Interaction deferred = e.createInteraction();
		// The send has no output record; the later SYNC_RECEIVE, with no program and no records,
		// writes the reply into the record that was sent, as the next asserts show.
		deferred.execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND, "GREET"), record, null);
		deferred.execute(new ECIInteractionSpec(InteractionSpec.SYNC_RECEIVE, null), null, null);
		assertEquals("Hello Ada 1", record.get("GREETING"));
		assertFalse(record.containsKey("OBJ"));
		e.close();
	}

	@Test
	void aDeferredReplyIsReceivedOnceAndOnlyWhilePending() throws Exception {
		// Order checked: a receive before any send fails, a second send while one is pending is
		// refused, one receive gets the reply, and a further receive fails again.
		Connection c = cf.getConnection();
		Interaction i = c.createInteraction();
		Commarea out = new Commarea("");
		ECIInteractionSpec send = new ECIInteractionSpec(InteractionSpec.SYNC_SEND, "LATER");
		ECIInteractionSpec receive = new ECIInteractionSpec(InteractionSpec.SYNC_RECEIVE, null);
		assertThrows(CICSUserInputException.class, () -> i.execute(receive, null, out));
		i.execute(send, new Commarea("one"), null);
		assertThrows(NotSupportedException.class, () -> i.execute(send, new Commarea("two"), null));
		i.execute(receive, null, out);
		assertEquals("later one", out.toString());
		assertThrows(CICSUserInputException.class, () -> i.execute(receive, null, out));

		Interaction slow = c.createInteraction();
		slow.execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND, "SLOW"), new Commarea(""), null);
		// SLOW stays blocked on RELEASE, so a 50 ms timeout on the receive ends in
		// ResourceException.
		receive.setExecuteTimeout(50);
		assertThrows(ResourceException.class, () -> slow.execute(receive, null, out));
		// After the timed-out receive, a new send on the same interaction is accepted rather than
		// refused as a second pending send.
		slow.execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND, "SLOW"), new Commarea(""), null);
		slow.close();
		RELEASE.countDown();
		assertTrue(c.createInteraction().execute(send, new Commarea("three"), null));
		c.close();
	}
}

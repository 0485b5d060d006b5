/*
 * Tests run the CICS ECI adapter against the in-process BackEnd, where each installed program
 * handler sends back what the adapter gave it (the user ID, the network details or the XCT
 * commands) so the assertions can check what reached the program. The JWT test builds unsigned
 * tokens and checks the subject override, expiry, malformed tokens and a length limit that a
 * system property can raise. The metrics test registers a listener that also implements
 * InteractionMetrics and records its callbacks in order. The XCT tests switch the shared Xct state
 * and overwrite static fields of XctHelper and AnnotationHelper by reflection, then restore them
 * in finally blocks so that later tests start from the original state.
 */
package com.ibm.jakarta.connector2.cics;

import static com.ibm.jakarta.connector2.cics.Direct.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.websphere.j2c.InteractionMetrics;
import com.ibm.wsspi.xct.Xct;

import eis.BackEnd;
import example.Commarea;

import jakarta.resource.ResourceException;
import jakarta.resource.cci.Connection;
import jakarta.resource.cci.InteractionSpec;
import jakarta.resource.spi.ConnectionEvent;
import jakarta.resource.spi.ConnectionEventListener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The JWT token, request metrics with their correlator, and cross-component trace. */
class IdentityMetricsTraceTest {

	/**
	 * Written by the XCTP handler on whatever thread runs the program and read by the test
	 * afterwards; it is null after a call in which the adapter sent no XCT commands.
	 */
	private static String[] seenCommands;

	/**
	 * Three dot-separated parts: a header declaring alg none and the payload, both base64url
	 * without padding, then a fixed third part. Only the payload varies between cases, so each
	 * expected outcome depends on the claims alone.
	 */
	private static String token(String payload) {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + b64.encodeToString(payload.getBytes()) + ".c2ln";
	}

	/**
	 * Sends an empty commarea and returns the reply as text, which under the WHO handler is the
	 * user ID the program ran as.
	 */
	private static String run(Connection c, ECIInteractionSpec spec) throws ResourceException {
		Commarea out = new Commarea("");
		c.createInteraction().execute(spec, new Commarea(""), out);
		return out.toString();
	}

	@Test
	void aJwtTokenRunsTheProgramAsItsSubjectUnlessExpiredOrInvalid() throws Exception {
		BackEnd.install("WHO", c -> c.commarea = String.valueOf(c.userId).getBytes());
		// The connection's own user is DAVE, so without a token the program runs as DAVE.
		Connection c = Direct.factory(new ECIManagedConnectionFactory()).getConnection(new ECIConnectionSpec("DAVE", "pw"));
		ECIInteractionSpec spec = new ECIInteractionSpec(InteractionSpec.SYNC_SEND_RECEIVE, "WHO");
		assertEquals("DAVE", run(c, spec));
		// exp is in seconds since the epoch, so currentTimeMillis / 1000 + 3600 lies one hour
		// ahead; with a valid token the program runs as the token's sub instead of the
		// connection's user.
		spec.setJWTToken(token("{\"sub\":\"carol\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}"));
		assertEquals("carol", run(c, spec));
		// An exp of 1 is one second after the epoch, so the token is always expired.
		spec.setJWTToken(token("{\"sub\":\"carol\",\"exp\":1}"));
		assertThrows(JWTTokenExpiredException.class, () -> run(c, spec));
		spec.setJWTToken(token("not json"));
		assertThrows(JWTTokenInvalidException.class, () -> run(c, spec));
		// A token with only two parts is rejected as invalid, as is one whose payload is not JSON.
		spec.setJWTToken("two.parts");
		assertThrows(JWTTokenInvalidException.class, () -> run(c, spec));

		// 5000 characters is over the default limit, so setJWTToken itself throws. With
		// CTG_JWT_MAX_LENGTH at 8192 the same value is accepted, and the property is cleared in
		// finally so other tests see the default.
		String long5000 = "x".repeat(5000);
		assertThrows(ResourceException.class, () -> spec.setJWTToken(long5000));
		System.setProperty("CTG_JWT_MAX_LENGTH", "8192");
		try {
			spec.setJWTToken(long5000);
		} finally {
			System.clearProperty("CTG_JWT_MAX_LENGTH");
		}
		// The value set while the limit was raised still reads back after the property is cleared,
		// so the limit applies only when the token is set.
		assertEquals(long5000, spec.getJWTToken());
	}

	/** A listener of the caller's that takes request metrics. */
	static final class Metrics implements ConnectionEventListener, InteractionMetrics {
		/**
		 * Callbacks in arrival order: pre entries carry methodInfo[1] (the method's signature) and
		 * post entries carry the token returned by pre.
		 */
		final List<String> seen = new ArrayList<>();
		/**
		 * When this is false the adapter must make no pre or post calls and send no correlator;
		 * the second half of the test checks both.
		 */
		boolean enabled = true;

		public boolean isInteractionMetricsEnabled() {
			return enabled;
		}

		public int getTranDetailLevel() {
			return TRAN_DETAIL_LEVEL_EXTENDED;
		}

		/**
		 * The program receives these three bytes preceded by 0 and 3, as the assertion on {0, 3,
		 * 9, 8, 7} shows.
		 */
		public byte[] getCorrelator() {
			return new byte[] { 9, 8, 7 };
		}

		/**
		 * The token number is the list size after the pre entry is added. Each post also adds an
		 * entry, so the sequence is token1, token3, token5.
		 */
		public Object preInteraction(String[] methodInfo) {
			seen.add("pre " + methodInfo[1]);
			return "token" + seen.size();
		}

		public void postInteraction(Object token, int status) {
			seen.add("post " + token);
		}

		/**
		 * The expected entries come from this overload: AdapterName is CICSECI, and an
		 * InteractionSpec key is present only for execute, not for begin or commit.
		 */
		public void postInteraction(Object token, int status, Properties details) {
			seen.add("post " + token + " " + details.getProperty("AdapterName") + " " + details.containsKey("InteractionSpec"));
		}

		public void connectionClosed(ConnectionEvent event) {
		}

		public void localTransactionStarted(ConnectionEvent event) {
		}

		public void localTransactionCommitted(ConnectionEvent event) {
		}

		public void localTransactionRolledback(ConnectionEvent event) {
		}

		public void connectionErrorOccurred(ConnectionEvent event) {
		}
	}

	@Test
	void aMetricsListenerSeesEachInteractionAndItsCorrelatorReachesTheProgram() throws Exception {
		// The handler returns the request's network details as the reply, so the bytes the adapter
		// sent as correlator can be read back.
		BackEnd.install("CORR", c -> c.commarea = c.request.networkDetails);
		ECIConnection c = (ECIConnection) Direct.factory(new ECIManagedConnectionFactory()).getConnection();
		Metrics metrics = new Metrics();
		// The listener is added to the managed connection, and the adapter reports metrics to it
		// from there.
		c.getManagedConnection().addConnectionEventListener(metrics);
		Commarea out = new Commarea("");
		c.createInteraction().execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND_RECEIVE, "CORR"), new Commarea(""), out);
		assertArrayEquals(new byte[] { 0, 3, 9, 8, 7 }, out.getBytes());
		// Local transaction begin and commit each produce their own pre and post pair, as the
		// expected list shows.
		c.getLocalTransaction().begin();
		c.getLocalTransaction().commit();
		assertEquals(List.of("pre public boolean execute(jakarta.resource.cci.InteractionSpec,jakarta.resource.cci.Record,jakarta.resource.cci.Record);",
			"post token1 CICSECI true", "pre public void begin();", "post token3 CICSECI false",
			"pre public void commit();", "post token5 CICSECI false"), metrics.seen);

		// With metrics disabled, nothing is recorded and the reply is empty, so no network details
		// reached the program.
		metrics.enabled = false;
		metrics.seen.clear();
		c.createInteraction().execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND_RECEIVE, "CORR"), new Commarea(""), out);
		assertEquals(List.of(), metrics.seen);
		assertEquals(0, out.getBytes().length);
	}

	@Test
	void xctIdsAndAnnotationsGoWithACallUnlessTheTrackingTokenIsOn() throws Exception {
		// The handler captures the XCT commands, or null when the adapter sent none.
		BackEnd.install("XCTP", c -> seenCommands = c.request.xctCommands);
		ECIManagedConnectionFactory mcf = new ECIManagedConnectionFactory();
		Connection c = Direct.factory(mcf).getConnection();
		// While XCT is disabled the adapter still sends a single xctOff command.
		call(c, "XCTP", "");
		assertArrayEquals(new String[] { "xctOff" }, seenCommands);
		Xct.setEnabled(true);
		try {
			call(c, "XCTP", "");
			// Commands 1 and 2 carry the current XCT id and command 0 carries a different one;
			// begin and end records naming the server, the program and the return code also appear
			// in the Xct log.
			String root = Xct.current().getId();
			assertEquals(root, seenCommands[1]);
			assertEquals(root, seenCommands[2]);
			assertNotEquals(root, seenCommands[0]);
			List<String> log = Xct.log();
			assertTrue(log.contains("begin [ECIRA(Server(CICSA),Program(XCTP))]"));
			assertTrue(log.contains("end [ECIRA(Server(CICSA),Program(XCTP),RC(ECI_NO_ERROR))]"));
			// With the tracking token on, the adapter sends no XCT commands at all, even though
			// XCT is enabled.
			mcf.setTrackingToken("true");
			call(c, "XCTP", "");
			assertNull(seenCommands);
		} finally {
			Xct.setEnabled(false);
		}
	}

	/**
	 * Every field passed in was made accessible beforehand, so an IllegalAccessException means the
	 * setup failed and is turned into an AssertionError.
	 */
	private static void setStatics(Map<Field, Object> values) {
		values.forEach((f, v) -> {
			try {
				f.set(null, v);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	void aFailureElsewhereClearingTheSharedXctHandlesMidCallThrowsNothing() throws Exception {
		// saved holds the current value of each non-final static field in both helpers, and
		// cleared maps the same fields to null. Final fields are skipped because they cannot be
		// reassigned this way.
		Map<Field, Object> saved = new HashMap<>();
		Map<Field, Object> cleared = new HashMap<>();
		for (Class<?> k : List.of(XctHelper.class, AnnotationHelper.class)) {
			for (Field f : k.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					saved.put(f, f.get(null));
					cleared.put(f, null);
				}
			}
		}
		// As if another thread's reflective failure cleared the handles after this call's null checks.
		AnnotationHelper clearing = new AnnotationHelper("A") {
			// The statics are nulled from inside getObject, after the helper has started using the
			// annotation, and then the real getObject runs against the cleared handles.
			@Override
			public Object getObject() {
				setStatics(cleared);
				return super.getObject();
			}
		};
		try {
			// begin calls getObject and so meets the cleared handles. The statics are restored
			// before end, and add(clearing) clears them again. The test passes only if none of
			// these calls throws, and the finally block puts the original values back either way.
			XctHelper child = XctHelper.current().begin(clearing);
			setStatics(saved);
			child.end();
			new AnnotationHelper("B").add(clearing);
		} finally {
			setStatics(saved);
		}
	}
}

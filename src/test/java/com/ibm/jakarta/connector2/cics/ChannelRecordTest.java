/*
 * Unit test of ECIChannelRecord as a Map from container names to String or byte[] data, backed by
 * a channel. It checks how put and markDeleted set each container's modification type, and which
 * of null keys, non-String keys, unsupported values and overlong names throw which exception.
 */
package com.ibm.jakarta.connector2.cics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ctg.client.ChannelContainer;

import example.Commarea;

import jakarta.resource.ResourceException;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** ECIChannelRecord as a map of containers, with its null and wrong-type cases. */
class ChannelRecordTest {

	@Test
	void theRecordMapsNamesToContainerData() throws Exception {
		// A record name containing blanks is refused when the record is built.
		assertThrows(ResourceException.class, () -> new ECIChannelRecord("NAME WITH BLANKS"));
		ECIChannelRecord r = new ECIChannelRecord("CHAN");
		assertTrue(r.isEmpty());
		r.put("TEXT", "abc");
		r.put("BYTES", new byte[] { 7 });
		// A Commarea value is stored as its bytes, so reading it back gives byte[] rather than the
		// Commarea.
		r.put("STREAM", new Commarea("s"));
		assertArrayEquals("s".getBytes(), (byte[]) r.get("STREAM"));
		assertEquals(3, r.size());
		assertEquals(Set.of("TEXT", "BYTES", "STREAM"), r.keySet());
		assertEquals(3, r.values().size());
		assertEquals(3, r.entrySet().size());

		// Replacing a container returns the old value and marks that container MODIFIED on the
		// channel.
		assertEquals("abc", r.put("TEXT", "def"));
		assertEquals(ChannelContainer.ModifiedType.MODIFIED, ((ChannelContainer) r.getChannel().getContainer("TEXT")).getModType());
		assertTrue(r.containsKey("TEXT"));
		assertFalse(r.containsKey(5));
		assertTrue(r.containsValue("def"));
		// Byte values are compared by content, so a fresh array {7} matches.
		assertTrue(r.containsValue(new byte[] { 7 }));
		assertFalse(r.containsValue(7));
		assertNull(r.get(5));
		assertNull(r.get("NONE"));
		assertNull(r.remove("NONE"));
		assertArrayEquals(new byte[] { 7 }, (byte[]) r.remove("BYTES"));
		// markDeleted on a name that is not there throws nothing.
		r.markDeleted("NONE");
		r.markDeleted("TEXT");
		// A deleted container stays on the channel with type DELETED instead of being removed.
		assertEquals(ChannelContainer.ModifiedType.DELETED, ((ChannelContainer) r.getChannel().getContainer("TEXT")).getModType());

		assertThrows(NullPointerException.class, () -> r.containsKey(null));
		assertThrows(NullPointerException.class, () -> r.containsValue(null));
		assertThrows(NullPointerException.class, () -> r.put(null, "x"));
		assertThrows(NullPointerException.class, () -> r.remove(null));
		assertThrows(NullPointerException.class, () -> r.markDeleted(null));
		// remove with a non-String key throws ClassCastException, while get(5) and containsKey(5)
		// answer null and false.
		assertThrows(ClassCastException.class, () -> r.remove(5));
		assertThrows(UnsupportedOperationException.class, () -> r.put("X", 5));
		assertThrows(UnsupportedOperationException.class, () -> r.put("X", null));
		// A 17-character container name is too long.
		assertThrows(IllegalArgumentException.class, () -> r.put("A_NAME_OF_17_CHRS", "x"));

		r.clear();
		assertTrue(r.isEmpty());
		assertEquals(0, r.size());
	}
}

/*
 * Holds a COMMAREA as a byte array: the text given at construction is encoded as UTF-8, write
 * sends those bytes as the request, read replaces them with the whole reply, and toString decodes
 * them back as UTF-8.
 */
package example;

import jakarta.resource.cci.Record;
import jakarta.resource.cci.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A COMMAREA as an application holds it: bytes that stream out to the program and back in from
 * its reply.
 */
public final class Commarea implements Record, Streamable {

	private static final long serialVersionUID = 1L;

	private byte[] data;
	private String name = "COMMAREA";
	private String description;

	public Commarea(String text) {
		data = text.getBytes(StandardCharsets.UTF_8);
	}

	public byte[] getBytes() {
		// A copy, so a caller cannot alter the record's bytes.
		return data.clone();
	}

	public void read(InputStream in) throws IOException {
		// Reads to the end of the stream, so the reply's length may differ from the request's.
		data = in.readAllBytes();
	}

	public void write(OutputStream out) throws IOException {
		out.write(data);
	}

	public String getRecordName() {
		return name;
	}

	public void setRecordName(String name) {
		this.name = name;
	}

	public String getRecordShortDescription() {
		return description;
	}

	public void setRecordShortDescription(String description) {
		this.description = description;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy shares the data array, which read replaces rather than alters.
		return super.clone();
	}

	/** The data as text. */
	@Override
	public String toString() {
		return new String(data, StandardCharsets.UTF_8);
	}
}

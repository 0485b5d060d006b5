package com.ibm.jakarta.connector2.cics;

import java.io.PrintWriter;
import java.time.LocalDateTime;

/**
 * Writes the adapter's trace. The level decides what is written: exceptions from 1, method entry
 * and exit and hex dumps from 2, debug lines from 3; 0 writes nothing. Lines go to the log writer
 * the server hands the managed connection factory, else to standard error.
 */
public class CICSLogHelper {

	private int traceLevel = 0;
	private PrintWriter logWriter = null;

	public CICSLogHelper() {
	}

	void setLogWriter(PrintWriter logWriter) {
		this.logWriter = logWriter;
	}

	PrintWriter getLogWriter() {
		return logWriter;
	}

	/** The level as configured. */
	public int getTraceLevel() {
		return traceLevel;
	}

	/** The level in force, which the callers' guards test. */
	public int getRealTraceLevel() {
		return traceLevel;
	}

	/** A null level, as an unset pool property gives, turns trace off. */
	public void setTraceLevel(Integer level) {
		traceLevel = (level == null) ? 0 : level.intValue();
	}

	public void traceEntry(Object source, String method, String args) {
		if (traceLevel >= 2) {
			write(source, "ENTRY " + method + ((args == null) ? "" : " " + args));
		}
	}

	public void traceExit(Object source, String method, String result) {
		if (traceLevel >= 2) {
			write(source, "EXIT  " + method + ((result == null) ? "" : " " + result));
		}
	}

	public void traceDebug(Object source, String text) {
		if (traceLevel >= 3) {
			write(source, "DEBUG " + text);
		}
	}

	public void traceEx(Object source, Throwable t) {
		if (traceLevel >= 1) {
			write(source, "EXCEPTION " + t);
		}
	}

	public void traceHex(Object source, byte[] data, String title) {
		if (traceLevel >= 2) {
			StringBuilder sb = new StringBuilder("DATA  ").append(title);
			if (data == null) {
				sb.append(" null");
			} else {
				for (int i = 0; i < data.length; i++) {
					sb.append((i % 16 == 0) ? "\n    " : " ").append(String.format("%02X", data[i]));
				}
			}
			write(source, sb.toString());
		}
	}

	private synchronized void write(Object source, String text) {
		String name = (source instanceof Class) ? ((Class<?>) source).getName() : source.getClass().getName();
		String line = "[" + LocalDateTime.now() + "] [" + Thread.currentThread().getName() + "] " + name + " " + text;
		if (logWriter != null) {
			logWriter.println(line);
			logWriter.flush();
		} else {
			System.err.println(line);
		}
	}
}

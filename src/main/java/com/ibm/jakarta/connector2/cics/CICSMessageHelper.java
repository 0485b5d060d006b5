package com.ibm.jakarta.connector2.cics;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the adapter's messages by key in the CICSMessages bundle shipped beside this class.
 * Arguments fill the {0}, {1}... places of a message; a key with no message gives the key itself,
 * so an error is never lost for want of its text.
 */
public final class CICSMessageHelper {

	private static final ResourceBundle MESSAGES =
		ResourceBundle.getBundle("com.ibm.jakarta.connector2.cics.CICSMessages");

	private CICSMessageHelper() {
	}

	public static String getString(String key) {
		return getString(key, null);
	}

	public static String getString(String key, Object[] args) {
		try {
			String text = MESSAGES.getString(key);
			return (args == null) ? text : MessageFormat.format(text, args);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}

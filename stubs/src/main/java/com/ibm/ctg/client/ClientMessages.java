/*
 * Stand-in for the client library's numbered messages, which can't be had here: only the numbers
 * that the adapter asks for.
 */
package com.ibm.ctg.client;

import java.util.Locale;
import java.util.Map;

public final class ClientMessages {

  private static final Map<Integer, String> MESSAGES = Map.of(
      74, "The timeout value must be a whole number of milliseconds, zero or more");

  private ClientMessages() {
  }

  /** The locale is ignored: the stand-in holds English text only. */
  public static String getMessage(Locale locale, int number) {
    String text = MESSAGES.get(number);
    return (text == null) ? "Message " + number : text;
  }
}

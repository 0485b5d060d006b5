/*
 * Stand-in for the client library's ISCParsingException, which can't be had here: a server name in
 * URL form that can't be parsed.
 */
package com.ibm.ctg.server.isc.exceptions;

public class ISCParsingException extends Exception {

  private static final long serialVersionUID = 1L;

  public ISCParsingException(String message) {
    super(message);
  }
}

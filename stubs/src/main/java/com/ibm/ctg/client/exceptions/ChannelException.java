/*
 * Stand-in for the client library's ChannelException, which can't be had here.
 */
package com.ibm.ctg.client.exceptions;

public class ChannelException extends Exception {

  private static final long serialVersionUID = 1L;

  public ChannelException(String message) {
    super(message);
  }
}

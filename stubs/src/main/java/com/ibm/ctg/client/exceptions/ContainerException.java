/*
 * Stand-in for the client library's ContainerException, which can't be had here.
 */
package com.ibm.ctg.client.exceptions;

public class ContainerException extends Exception {

  private static final long serialVersionUID = 1L;

  public ContainerException(String message) {
    super(message);
  }
}

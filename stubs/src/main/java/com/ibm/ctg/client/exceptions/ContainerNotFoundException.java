/*
 * Stand-in for the client library's ContainerNotFoundException, which can't be had here: the
 * channel holds no container of that name.
 */
package com.ibm.ctg.client.exceptions;

public class ContainerNotFoundException extends ContainerException {

  private static final long serialVersionUID = 1L;

  public ContainerNotFoundException(String name) {
    super("Container not found: " + name);
  }
}

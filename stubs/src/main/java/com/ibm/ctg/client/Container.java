/*
 * Stand-in for the client library's Container, which can't be had here: one named piece of data in
 * a channel, either text (CHAR) or bytes (BIT).
 */
package com.ibm.ctg.client;

import com.ibm.ctg.client.exceptions.ContainerException;

import java.io.UnsupportedEncodingException;

public interface Container {

  enum ContainerType { BIT, CHAR }

  String getName();

  ContainerType getType();

  /** Throws ContainerException for a CHAR container. */
  byte[] getBITData() throws ContainerException;

  /** Throws ContainerException for a BIT container. */
  String getCHARData() throws ContainerException, UnsupportedEncodingException;
}

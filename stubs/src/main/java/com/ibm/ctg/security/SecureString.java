/*
 * Stand-in for the client library's SecureString, which can't be had here: holds a password, which
 * may be null, and never shows it in toString.
 */
package com.ibm.ctg.security;

import java.io.Serializable;

public final class SecureString implements Serializable {

  private static final long serialVersionUID = 1L;

  private final char[] value;

  public SecureString(String value) {
    this.value = (value == null) ? null : value.toCharArray();
  }

  public String getString() {
    return (value == null) ? null : new String(value);
  }

  @Override
  public String toString() {
    return (value == null) ? "null" : "********";
  }
}

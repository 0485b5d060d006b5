/*
 * Checked security exception that code in this package throws to report an invalid JWT token; it
 * adds no state beyond its superclass.
 */
package com.ibm.jakarta.connector2.cics;

/**
 * This exception class is used to indicate that the JWT token is invalid.
 *
 */
public class JWTTokenInvalidException extends jakarta.resource.spi.SecurityException {

  static final String copyright_notice =
    "Licensed Materials - Property of Acme Systems 5724-I81,5655-Y20 " +
    "(c) Copyright Acme Systems 2000, 2021 All Rights Reserved. US " +
    "Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Acme Systems.";

  public static final String CLASS_VERSION =
    "%Z% %W% %I% %E% %U%";

  /**
   * The constructors are package-private, so only classes in this package can create this
   * exception.
   */
  JWTTokenInvalidException(String s){
    super(s);
  }
  JWTTokenInvalidException(String s, String s1){
    super(s,s1);
  }
  /**
   * Keeps t as the cause, so the underlying failure stays reachable from this exception.
   */
  JWTTokenInvalidException(String s, Throwable t){
    super(s,t);
  }

}

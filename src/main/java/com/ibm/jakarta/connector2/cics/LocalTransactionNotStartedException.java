package com.ibm.jakarta.connector2.cics;

import jakarta.resource.spi.LocalTransactionException;

/**
 * This class is thrown as a result of either a commit or rollback, when a
 * transaction was expected but none has been started. It extends
 * LocalTransactionException and simply informs the user that an attempt to
 * either commit of rollback when no transaction has been started was made. This
 * is not considered to be an attempt to end the transaction and therefore does
 * not force the connection into a dirty state.
 *
 */
public class LocalTransactionNotStartedException
    extends LocalTransactionException {

  static final String copyright_notice =
    "Licensed Materials - Property of Acme Systems 5724-I81,5655-Y20 " +
    "(c) Copyright Acme Systems 2000, 2012 All Rights Reserved. US " +
    "Government Users Restricted Rights - Use, duplication or disclosure " +
    "restricted by GSA ADP Schedule Contract with Acme Systems.";

  public static final String CLASS_VERSION =
    "%Z% %W% %I% %E% %U%";

  /**
   * errorCode is kept so callers can tell this case apart from other local transaction errors. The
   * commit and rollback paths rethrow it unchanged and do not mark the connection dirty, unlike
   * other LocalTransactionException cases.
   */
  public LocalTransactionNotStartedException(String message, String errorCode) {
    super(message, errorCode);
  }
}

/*
 * Stand-in for the client library's trace, which can't be had here. Exceptions go to standard
 * error when the system property ctg.trace is true, and nowhere otherwise.
 */
package com.ibm.ctg.client;

public final class T {

  private T() {
  }

  public static void ex(Object source, Throwable t) {
    if (Boolean.getBoolean("ctg.trace")) {
      String name = (source instanceof Class) ? ((Class<?>) source).getName() : String.valueOf(source);
      System.err.println("[ctg] " + name + " " + t);
    }
  }
}

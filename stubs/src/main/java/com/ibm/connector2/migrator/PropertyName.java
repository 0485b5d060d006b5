/*
 * Stand-in for the migrator's PropertyName interface, which can't be had here: a property that the
 * migrator carries over from an older adapter, by name, and whether its type changed on the way.
 */
package com.ibm.connector2.migrator;

public interface PropertyName {

  String getName();

  boolean isTypeChanged();
}

/*
 * Stand-in for the workload manager's correlator operations, which can't be had here. Its EWLM
 * form of a correlator is the correlator preceded by its length in two bytes, big-endian.
 */
package com.ibm.wlm.arm40SDK.utils;

import java.nio.ByteBuffer;

public final class CorrelatorOperations {

  private CorrelatorOperations() {
  }

  public static byte[] getEWLMCorrelator(byte[] correlator) {
    if (correlator == null) {
      return null;
    }
    return ByteBuffer.allocate(2 + correlator.length).putShort((short) correlator.length).put(correlator).array();
  }
}

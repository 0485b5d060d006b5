/*
 * Stand-in for the application server's request-metrics interface, which can't be had here. A
 * connection event listener implements it to be told of each interaction: preInteraction before
 * it, with the method it runs, answering a token; postInteraction after it, with that token, a
 * status and, above the PERF level, details. The listener also supplies the correlator that
 * flows with the request.
 */
package com.ibm.websphere.j2c;

import java.util.Properties;

public interface InteractionMetrics {

  int RM_ARM_GOOD = 0;
  int RM_ARM_ABORT = 1;
  int RM_ARM_FAILED = 2;
  int RM_ARM_UNKNOWN = 3;

  int TRAN_DETAIL_LEVEL_PERF = 1;
  int TRAN_DETAIL_LEVEL_BASIC = 2;
  int TRAN_DETAIL_LEVEL_EXTENDED = 3;

  boolean isInteractionMetricsEnabled();

  int getTranDetailLevel();

  byte[] getCorrelator();

  Object preInteraction(String[] methodInfo);

  void postInteraction(Object token, int status);

  void postInteraction(Object token, int status, Properties details);
}

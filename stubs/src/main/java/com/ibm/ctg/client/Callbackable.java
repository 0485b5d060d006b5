/*
 * Stand-in for the client library's Callbackable, which can't be had here: it receives the reply to
 * a request that the gateway flowed without waiting, on the gateway's thread.
 */
package com.ibm.ctg.client;

public interface Callbackable {

  void replyArrived(ProgramRequest reply);
}

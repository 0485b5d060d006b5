/*
 * Stand-in for the client library's gateway connection, which can't be had here. Whatever its URL,
 * it reaches the in-process stand-in back end (eis.BackEnd), opened with the connection settings
 * it is given. It sends the COMMAREA cut to its length and takes back as much of the reply as
 * asked for; a channel goes as its containers and the reply's come back into the reply channel.
 */
package com.ibm.ctg.client;

import eis.BackEnd;
import eis.Call;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.transaction.xa.XAException;

public final class Gateway {

  private final Properties settings;
  private volatile boolean open;

  /** Throws IOException when the back end can't be reached. */
  public Gateway(Properties settings) throws IOException {
    this.settings = (Properties) settings.clone();
    BackEnd.connect(this.settings);
    open = true;
  }

  public String getServerVersion() {
    return BackEnd.VERSION;
  }

  /** Flows the request and waits for its reply; answers its return code. */
  public int flow(ProgramRequest request) {
    if (!open || !BackEnd.isReachable()) {
      return request.rc = ProgramRequest.ERR_NO_SERVER;
    }
    if (request.action != ProgramRequest.CALL) {
      return request.rc = BackEnd.endUnitOfWork(request.luwToken, request.action == ProgramRequest.COMMIT);
    }
    try {
      byte[] in = (request.commarea == null) ? new byte[0] : request.commarea;
      Map<String, Object> sent = (request.channel == null) ? null : request.channel.toValues();
      Call call = new Call(request, settings,
          Arrays.copyOf(in, request.commareaLength < 0 ? in.length : request.commareaLength), sent);
      request.rc = BackEnd.link(call);
      if (call.containers != null && request.replyChannel != null) {
        request.replyChannel.takeReply(sent, call.containers);
      } else if (call.commarea != null) {
        request.commarea = (request.replyLength < 0) ? call.commarea
            : Arrays.copyOf(call.commarea, Math.min(request.replyLength, call.commarea.length));
      }
    } catch (Exception e) {
      // A reply container that can't be taken in ends the call as the program's failure would.
      T.ex(this, e);
      request.abendCode = "AEXY";
      request.rc = ProgramRequest.ERR_ABEND;
    }
    return request.rc;
  }

  /** Flows the request on another thread and hands its reply to the callback. */
  public void flow(ProgramRequest request, Callbackable callback) {
    Thread t = new Thread(() -> {
      flow(request);
      callback.replyArrived(request);
    }, "gateway-reply");
    t.setDaemon(true);
    t.start();
  }

  public void flow(XARequest request) {
    if (!open || !BackEnd.isReachable()) {
      request.setXa_rc(XAException.XAER_RMFAIL);
    } else {
      BackEnd.xa(request);
    }
  }

  public void close() {
    open = false;
  }
}

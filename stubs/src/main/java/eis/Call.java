/*
 * Part of the stand-in back end (see BackEnd): what a program is handed when a request runs it.
 * The program reads the request and leaves its reply in commarea or containers.
 */
package eis;

import com.ibm.ctg.client.ProgramRequest;

import java.util.Map;
import java.util.Properties;

public final class Call {

  /** What came with the call: tran and TPN names, network details, XCT commands, timeout. */
  public final ProgramRequest request;
  /** The connection settings of the gateway the call came through. */
  public final Properties settings;
  /** The user the program runs as: the request's, or the subject of its JWT token. */
  public String userId;
  /** The COMMAREA as sent; the program leaves its reply here. */
  public byte[] commarea;
  /** A channel call's containers, String for CHAR and byte[] for BIT; null for a COMMAREA call. */
  public final Map<String, Object> containers;

  public Call(ProgramRequest request, Properties settings, byte[] commarea, Map<String, Object> containers) {
    this.request = request;
    this.settings = settings;
    this.userId = request.userId;
    this.commarea = commarea;
    this.containers = containers;
  }
}

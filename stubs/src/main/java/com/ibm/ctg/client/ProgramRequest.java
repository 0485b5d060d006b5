/*
 * Stand-in for the client library's program request, which can't be had here: one call of a
 * program, or the end of an extended unit of work, with what goes with it and what comes back.
 */
package com.ibm.ctg.client;

import javax.transaction.xa.Xid;

public final class ProgramRequest {

  /** What the request does. */
  public static final int CALL = 0;
  public static final int COMMIT = 1;
  public static final int BACKOUT = 2;

  /** Return codes. */
  public static final int OK = 0;
  public static final int ERR_NO_SERVER = -3;
  public static final int ERR_ABEND = -7;
  public static final int ERR_NO_PROGRAM = -8;
  public static final int ERR_ROLLED_BACK = -30;
  public static final int ERR_UNKNOWN_LUW = -31;
  public static final int ERR_UNKNOWN_XID = -32;
  public static final int ERR_JWT_INVALID = -40;
  public static final int ERR_JWT_EXPIRED = -41;

  public int action = CALL;
  public String program;
  /** The COMMAREA sent, cut or padded with zeros to commareaLength; the reply comes back here. */
  public byte[] commarea;
  public int commareaLength = -1;
  /** How much of the reply COMMAREA comes back; -1 for all of it. */
  public int replyLength = -1;
  /** A channel call sends this channel, and the reply's containers come back into replyChannel. */
  public Channel channel;
  public Channel replyChannel;
  public int timeout;
  public String tranName;
  public String tpnName;
  public String userId;
  public String password;
  public String jwtToken;
  public byte[] networkDetails;
  public String[] xctCommands;
  /** Calls in an extended unit of work carry its token, 0 for the first; the reply brings it. */
  public boolean extendedLuw;
  public long luwToken;
  /** Calls in an XA branch carry its xid. */
  public Xid xid;

  public int rc;
  public String abendCode;
}

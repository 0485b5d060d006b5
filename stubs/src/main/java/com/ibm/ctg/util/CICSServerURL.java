/*
 * Stand-in for the client library's server URL parser, which can't be had here. A plain server name
 * (or none) names a server that is reached without ISC; a name in URL form, protocol://host[:port],
 * names one reached over ISC, and a URL form that can't be parsed is refused.
 */
package com.ibm.ctg.util;

import com.ibm.ctg.server.isc.exceptions.ISCParsingException;

import java.util.regex.Pattern;

public final class CICSServerURL {

  private static final Pattern URL = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*://[^:/\\s]+(:\\d{1,5})?/?");

  private final boolean iscProtocol;

  public CICSServerURL(String serverName) throws ISCParsingException {
    iscProtocol = serverName != null && serverName.contains("://");
    if (iscProtocol && !URL.matcher(serverName.trim()).matches()) {
      throw new ISCParsingException("Server URL can't be parsed: " + serverName);
    }
  }

  public boolean isISCProtocol() {
    return iscProtocol;
  }
}

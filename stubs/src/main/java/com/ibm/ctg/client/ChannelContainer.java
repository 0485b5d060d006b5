/*
 * Stand-in for the client library's container implementation, which can't be had here. CHAR text
 * is held as bytes in the channel's character set, as it travels; the modified state tells a flow
 * what changed since the last one.
 */
package com.ibm.ctg.client;

import com.ibm.ctg.client.exceptions.ContainerException;

import java.io.UnsupportedEncodingException;

public final class ChannelContainer implements Container {

  /** NEW until flowed; UNCHANGED, NEW or MODIFIED as a reply left it; DELETED by markDeleted. */
  public enum ModifiedType { NEW, UNCHANGED, MODIFIED, DELETED }

  static final String CHARSET = "UTF-8";

  private final String name;
  private final ContainerType type;
  private final byte[] data;
  private ModifiedType modType = ModifiedType.NEW;

  ChannelContainer(String name, ContainerType type, byte[] data) {
    this.name = name;
    this.type = type;
    this.data = data.clone();
  }

  public String getName() {
    return name;
  }

  public ContainerType getType() {
    return type;
  }

  public byte[] getBITData() throws ContainerException {
    if (type != ContainerType.BIT) {
      throw new ContainerException("Container " + name + " holds CHAR data");
    }
    return data.clone();
  }

  public String getCHARData() throws ContainerException, UnsupportedEncodingException {
    if (type != ContainerType.CHAR) {
      throw new ContainerException("Container " + name + " holds BIT data");
    }
    return new String(data, CHARSET);
  }

  public ModifiedType getModType() {
    return modType;
  }

  public void setModType(ModifiedType modType) {
    this.modType = modType;
  }

  /** The value as it travels to a program: a String for CHAR, a byte[] for BIT. */
  Object value() throws UnsupportedEncodingException {
    return (type == ContainerType.CHAR) ? new String(data, CHARSET) : data.clone();
  }

  @Override
  public String toString() {
    return "[" + name + " " + type + " " + data.length + " bytes " + modType + "]";
  }
}

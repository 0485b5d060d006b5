/*
 * Stand-in for the client library's Channel, which can't be had here: an in-memory store of named
 * containers, kept in the order they were created. Channel and container names are 1 to 16
 * characters with no blanks or control characters.
 */
package com.ibm.ctg.client;

import com.ibm.ctg.client.exceptions.ChannelException;
import com.ibm.ctg.client.exceptions.ContainerException;
import com.ibm.ctg.client.exceptions.ContainerNotFoundException;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class Channel {

  private final String name;
  private final Map<String, ChannelContainer> containers = new LinkedHashMap<>();

  public Channel(String name) throws ChannelException {
    if (!validName(name)) {
      throw new ChannelException("Channel name is not valid: " + name);
    }
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** A copy, so callers may delete containers while they walk it. */
  public synchronized Set<String> getContainerNames() {
    return new LinkedHashSet<>(containers.keySet());
  }

  public synchronized Collection<Container> getContainers() {
    return new ArrayList<>(containers.values());
  }

  public synchronized Set<Map.Entry<String, Container>> getContainerEntrySet() {
    Set<Map.Entry<String, Container>> entries = new LinkedHashSet<>();
    for (ChannelContainer c : containers.values()) {
      entries.add(new AbstractMap.SimpleImmutableEntry<>(c.getName(), c));
    }
    return entries;
  }

  public synchronized Container getContainer(String name) throws ContainerNotFoundException {
    ChannelContainer c = containers.get(name);
    if (c == null) {
      throw new ContainerNotFoundException(name);
    }
    return c;
  }

  public Container createContainer(String name, String text)
      throws ContainerException, UnsupportedEncodingException {
    return add(name, Container.ContainerType.CHAR, text.getBytes(ChannelContainer.CHARSET));
  }

  public Container createContainer(String name, byte[] data) throws ContainerException {
    return add(name, Container.ContainerType.BIT, data);
  }

  public synchronized void deleteContainer(String name) throws ContainerException {
    if (containers.remove(name) == null) {
      throw new ContainerNotFoundException(name);
    }
  }

  /** The container stays until the next flow, which deletes it at both ends. */
  public synchronized void markDeleted(String name) throws ContainerException {
    ((ChannelContainer) getContainer(name)).setModType(ChannelContainer.ModifiedType.DELETED);
  }

  private synchronized Container add(String name, Container.ContainerType type, byte[] data)
      throws ContainerException {
    if (!validName(name)) {
      throw new ContainerException("Container name is not valid: " + name);
    }
    if (containers.containsKey(name)) {
      throw new ContainerException("Container already exists: " + name);
    }
    ChannelContainer c = new ChannelContainer(name, type, data);
    containers.put(name, c);
    return c;
  }

  /** What a flow sends: every container not marked deleted, CHAR as String and BIT as byte[]. */
  synchronized Map<String, Object> toValues() throws UnsupportedEncodingException {
    Map<String, Object> values = new LinkedHashMap<>();
    for (ChannelContainer c : containers.values()) {
      if (c.getModType() != ChannelContainer.ModifiedType.DELETED) {
        values.put(c.getName(), c.value());
      }
    }
    return values;
  }

  /**
   * Takes in what a program left: the channel then holds exactly those containers, each marked
   * NEW, MODIFIED or UNCHANGED against what was sent.
   */
  synchronized void takeReply(Map<String, Object> sent, Map<String, Object> reply)
      throws ContainerException, UnsupportedEncodingException {
    containers.clear();
    for (Map.Entry<String, Object> e : reply.entrySet()) {
      Object value = e.getValue();
      Container c = (value instanceof String) ? createContainer(e.getKey(), (String) value)
          : createContainer(e.getKey(), (byte[]) value);
      Object before = sent.get(e.getKey());
      ((ChannelContainer) c).setModType(before == null ? ChannelContainer.ModifiedType.NEW
          : Objects.deepEquals(before, value)
              ? ChannelContainer.ModifiedType.UNCHANGED : ChannelContainer.ModifiedType.MODIFIED);
    }
  }

  private static boolean validName(String name) {
    return name != null && !name.isEmpty() && name.length() <= 16 && name.chars().allMatch(ch -> ch > ' ' && ch < 127);
  }
}

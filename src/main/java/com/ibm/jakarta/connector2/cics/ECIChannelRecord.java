/*
 * Presents a Channel as a MappedRecord whose keys are container names and whose values are
 * container contents. Strings become CHAR containers and byte arrays become BIT containers. A
 * Streamable is written out to bytes and stored as BIT, so reading it back gives a byte[] rather
 * than the object. Lookups and removals swallow container errors and answer false or null, while
 * put turns those errors into IllegalArgumentException. The record name is read from the channel
 * and is also the basis of equals and hashCode.
 */
package com.ibm.jakarta.connector2.cics;

import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.ChannelContainer;
import com.ibm.ctg.client.Container;
import com.ibm.ctg.client.exceptions.ChannelException;
import com.ibm.ctg.client.exceptions.ContainerException;
import com.ibm.ctg.client.exceptions.ContainerNotFoundException;

import jakarta.resource.ResourceException;
import jakarta.resource.cci.MappedRecord;
import jakarta.resource.cci.Streamable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Defines the channel abstraction within the CCI layer, wrapping a
 * <code>com.ibm.ctg.client.Channel</code>. Container values may be
 * Strings, byte arrays or Streamables.
 */
public class ECIChannelRecord
    implements MappedRecord {

  /**
   * Serializable class UUID
   */
  private static final long serialVersionUID = 1L;

  /** Version Information */
  public static final String CLASS_VERSION = "%Z% %W% %I% %E% %U%";

  static final String copyright_notice = "Licensed Materials - Property of Example Vendor Inc. 5724-I81,5655-Y20 (c) Copyright Example Vendor Inc. 2007, 2016 All Rights Reserved."
      + " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

  /**
   * The channel associated with this extension to the CCI layer
   */
  private Channel myChannel = null;

  /**
   * The description associated with this channel
   */
  private String description = null;

  /**
   * The java client logging helper
   */
  private CICSLogHelper logHelper = null;

  /**
   * Default constructor for this class.
   * @param name the channel name
   * @throws ResourceException
   */
  public ECIChannelRecord(String name) throws ResourceException {
    super();
    logHelper = new CICSLogHelper();
    try {
      // A ChannelException from the channel constructor is rethrown as a ResourceException with it
      // as the cause, so no record is built without a channel.
      myChannel = new Channel(name);

    } catch (ChannelException e) {
      logHelper.traceEx(this, e);
      throw new ResourceException(e);
    }

  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.Record#getRecordName()
   */
  public String getRecordName() {
    // The name is null only when setChannel has been given null.
    String name = null;
    if (myChannel != null) {
      name = myChannel.getName();
    }
    return name;
  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.Record#getRecordShortDescription()
   */
  public String getRecordShortDescription() {
    return description;
  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.Record#setRecordName(java.lang.String)
   */
  public void setRecordName(String name) {
    //ignore as this is immutable
  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.Record#setRecordShortDescription(java.lang.String)
   */
  public void setRecordShortDescription(String description) {
    this.description = description;
  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#clear()
   */
  public void clear() {
    // delete all the containers
    for (Iterator<String> iter = myChannel.getContainerNames().iterator(); iter.hasNext();) {

      // A failure to delete one container is traced and the loop carries on with the rest, so
      // clear can leave some containers behind.
      String name = iter.next();
      try {
        myChannel.deleteContainer(name);

      } catch (ContainerException e) {
        logHelper.traceEx(this, e);
      }

    }

  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#containsKey(java.lang.Object)
   */
  public boolean containsKey(Object key) {
    boolean contains = true;

    // A null key is rejected with an exception rather than answered with false, while a non-String
    // key is simply reported as absent.
    if (key == null) {
      Object[] args = { "name" };
      throw new NullPointerException(CICSMessageHelper.getString("NULL_PARAM", args));
    }
    if (key instanceof String) {
      try {
        String name = (String) key;
        // Presence is tested by fetching the container; only ContainerNotFoundException turns the
        // answer to false.
        myChannel.getContainer(name);
      } catch (ContainerNotFoundException e) {
        logHelper.traceEx(this, e);
        contains = false;
      }
    } else {
      contains = false;
    }

    return contains;
  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#containsValue(java.lang.Object)
   */
  public boolean containsValue(Object value) {
    boolean found = false;

    if (value == null) {
      Object[] args = { "data" };
      throw new NullPointerException(CICSMessageHelper.getString("NULL_PARAM", args));
    }

    // search all the containers
    for (Iterator<String> iter = myChannel.getContainerNames().iterator(); iter.hasNext();) {
      Container container = null;
      try {
        String name = iter.next();
        container = myChannel.getContainer(name);

        // Only byte[] and String values are compared, by content, against BIT and CHAR data
        // respectively. Any other type, including a Streamable, is never found, and errors reading
        // a container are traced before the search moves on.
        if (value instanceof byte[]) {
          if (Arrays.equals(container.getBITData(), (byte[]) value)) {
            found = true;
          }
        } else if (value instanceof String) {
          if (container.getCHARData().equals(value)) {
            found = true;
          }
        }

      } catch (ContainerNotFoundException e) {
        logHelper.traceEx(this, e);

      } catch (UnsupportedEncodingException e) {
        logHelper.traceEx(this, e);

      } catch (ContainerException e) {
        logHelper.traceEx(this, e);

      }
    }

    return found;
  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#entrySet()
   */
  public Set entrySet() {
    return myChannel.getContainerEntrySet();
  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#get(java.lang.Object)
   */
  public Object get(Object key) {
    Object result = null;

    if (key instanceof String) {
      try {
        String name = (String) key;
        Container val = myChannel.getContainer(name);
        // Only BIT and CHAR containers produce a value. A missing container, a non-String key or a
        // read error all give null, so null cannot tell an absent key from a failed read.
        switch (val.getType()) {
          case BIT:
            result = val.getBITData();
            break;

          case CHAR:
            result = val.getCHARData();
            break;
        }

      } catch (ContainerNotFoundException e) {
        logHelper.traceEx(this, e);

      } catch (UnsupportedEncodingException e) {
        logHelper.traceEx(this, e);

      } catch (ContainerException e) {
        logHelper.traceEx(this, e);

      }
    }

    return result;
  }

  /*
   * (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#isEmpty()
   */
  public boolean isEmpty() {
    boolean empty = true;
    
    Set<String> containerNames = this.myChannel.getContainerNames();

    // A null name set from the channel counts as empty, which matches size returning 0 in the same
    // case.
    if (null == containerNames) {
      empty = true;
    } else {
      empty = containerNames.isEmpty();
    }

    return empty;

  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#keySet()
   */
  public Set keySet() {
    return myChannel.getContainerNames();
  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#put(java.lang.Object, java.lang.Object)
   */
  @SuppressWarnings("rawtypes")
  public Object put(Object key, Object value) {
    Object previous = null;
    
    if (key == null) {
      Object[] args = { "name" };
      throw new NullPointerException(CICSMessageHelper.getString("NULL_PARAM", args));
    }
    String name = (String) key;

    // A null value also fails this check, so it ends in UnsupportedOperationException rather than
    // NullPointerException.
    if (!valueTypeIsValid(value)) {
      Object[] args = { "data" };
      throw new UnsupportedOperationException(CICSMessageHelper.getString("PARAM_TYPE_UNSUPPORTED", args));
    }

    // Check if a container with this name already exists, as, if it does, we
    // need to mark it modified
    boolean existed = false;
    // Existence is checked before remove, because remove deletes the container and it could no
    // longer be detected afterwards.
    if (containsKey(key)) {
      existed = true;
    }

    // Remove any existing container with this name
    previous = remove(key);

    // Now add in the new container.
    ChannelContainer container = null;
    try {
      if (value instanceof String) {
        try {
          container = (ChannelContainer) myChannel.createContainer(name, (String) value);
        } catch (UnsupportedEncodingException e) {
          logHelper.traceEx(this, e);
          IllegalArgumentException argEx = new IllegalArgumentException();
          argEx.initCause(e);
          throw argEx;
        }
      } else if (value instanceof byte[]) {
        container = (ChannelContainer) myChannel.createContainer(name, (byte[]) value);
      } else {
        // Anything that is neither a String nor a byte[] passed valueTypeIsValid only as a
        // Streamable. Its bytes are written to memory and stored as a BIT container.
        Streamable writeable = (Streamable) value;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
          writeable.write(os);
          byte[] data = os.toByteArray();
          container = (ChannelContainer) myChannel.createContainer(name, data);
        } catch (IOException e) {
          logHelper.traceEx(this, e);
          IllegalArgumentException argEx = new IllegalArgumentException();
          argEx.initCause(e);
          throw argEx;
        }
      }
    } catch (ContainerException e) {
      logHelper.traceEx(this, e);
      IllegalArgumentException argEx = new IllegalArgumentException();
      argEx.initCause(e);
      throw argEx;
    }

    // When an existing container is replaced, the new one is marked MODIFIED. A new name keeps
    // whatever state createContainer gave it.
    if (existed) {
      container.setModType(ChannelContainer.ModifiedType.MODIFIED);
    }

    return previous;
  }

  /*
   * (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#putAll(java.util.Map)
   */
  @SuppressWarnings("rawtypes")
  public void putAll(Map map) {
    if (map != null) {
      // Each entry goes through put, so one invalid value stops the loop with the earlier entries
      // already stored. A null map is ignored.
      for (Iterator it = map.keySet().iterator(); it.hasNext();) {
        Object key = it.next();
        put(key, map.get(key));
      }
    }

  }

  /*
   * (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#remove(java.lang.Object)
   */
  public Object remove(Object key) {
    if (key == null) {
      Object[] args = { "name" };
      throw new NullPointerException(CICSMessageHelper.getString("NULL_PARAM", args));
    }
    // Keys must be Strings; any other type fails this cast with a ClassCastException.
    String name = (String) key;
    Object value = null;
    Container container = null;
    try {
      container = myChannel.getContainer(name);
      // Any container that is not CHAR is read as bit data.
      if (container.getType() == Container.ContainerType.CHAR) {
        value = container.getCHARData();
      } else { // it is byte data
        value = container.getBITData();
      }
      // The container is deleted only after its value has been read. If reading throws, the
      // container is left in place and null is returned.
      myChannel.deleteContainer(name);
    } catch (UnsupportedEncodingException e) {
      logHelper.traceEx(this, e);
    } catch (ContainerNotFoundException e) {
      logHelper.traceEx(this, e);
    } catch (ContainerException e) {
      logHelper.traceEx(this, e);
    }

    return value;
  }

  /*
   * (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#markDeleted(java.lang.Object)
   */
  public void markDeleted(Object key) {
    if (key == null) {
      Object[] args = { "name" };
      throw new NullPointerException(CICSMessageHelper.getString("NULL_PARAM", args));
    }
    String name = (String) key;
    try {
      // A missing container is traced and otherwise ignored.
      myChannel.markDeleted(name);
    } catch (ContainerNotFoundException e) {
      logHelper.traceEx(this, e);
    } catch (ContainerException e) {
      logHelper.traceEx(this, e);
    }
  }

  /*
   * (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#size()
   */
  public int size() {
    Set containerNames = myChannel.getContainerNames();

    if (containerNames == null)
      return 0;

    return containerNames.size();
  }

  /*
   * (non-Javadoc)
   * @see jakarta.resource.cci.MappedRecord#values()
   */
  public Collection<?> values() {
    return myChannel.getContainers();
  }

  /* (non-Javadoc)
   * @see jakarta.resource.cci.Record#clone()
   */
  @Override
  public Object clone()
      throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  /**
   * @return the myChannel
   */
  public Channel getChannel() {
    return myChannel;
  }

  /**
   * @param myChannel the myChannel to set
   */
  public void setChannel(Channel myChannel) {
    // Swapping the channel also changes the record name, and with it equals and hashCode, since
    // both read the name from the channel.
    this.myChannel = myChannel;
  }

  /*
   * (non-Javadoc)
   * Records are equal when their names are equal.
   */
  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if ( obj instanceof ECIChannelRecord ) {
      ECIChannelRecord eci = (ECIChannelRecord) obj;
      // Only names are compared, so two records whose channels share a name are equal even when
      // their containers differ.
      if (eci.getRecordName().equals(this.getRecordName())) {
        equal = true;
      }
    }
    return equal;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return getRecordName().hashCode();
  }


 /*
  * Checks that the value is a String, a byte array or a Streamable.
  */
  private boolean valueTypeIsValid(Object value) {
    boolean valid = false;

    if (value instanceof String) {
      valid = true;
    } else if (value instanceof byte[]) {
      valid = true;
    }
    // This test is separate from the ones above, so a value is valid if it is a String, a byte[]
    // or a Streamable. Null passes none of the tests.
    if (value instanceof Streamable) {
      valid = true;
    }

    return valid;
  }
}

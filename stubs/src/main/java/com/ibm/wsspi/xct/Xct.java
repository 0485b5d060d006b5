/*
 * Stand-in for the application server's cross-component trace, which can't be had here. Each
 * thread has a current context with an id, its parent's id and its root's id; begin makes a child
 * context current and end returns to the parent. It is off unless a caller switches it on, and
 * it keeps a log of what was begun and ended, with the annotations, for the caller to read.
 */
package com.ibm.wsspi.xct;

import com.ibm.wsspi.xct.annotation.Annotation;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Xct {

  private static volatile boolean enabled = false;
  private static final List<String> LOG = new CopyOnWriteArrayList<>();
  private static final ThreadLocal<Xct> CURRENT = ThreadLocal.withInitial(() -> new Xct(null));

  private final Xct parent;
  private final String id = UUID.randomUUID().toString();

  private Xct(Xct parent) {
    this.parent = parent;
  }

  public static void setEnabled(boolean value) {
    enabled = value;
  }

  /** "begin " or "end " followed by the annotations, one entry each. */
  public static List<String> log() {
    return List.copyOf(LOG);
  }

  public static Xct current() {
    return CURRENT.get();
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Xct begin() {
    return begin(new Annotation[0]);
  }

  public Xct begin(Annotation... annotations) {
    Xct child = new Xct(this);
    CURRENT.set(child);
    LOG.add("begin " + Arrays.toString(annotations));
    return child;
  }

  public void end() {
    end(new Annotation[0]);
  }

  public void end(Annotation... annotations) {
    LOG.add("end " + Arrays.toString(annotations));
    CURRENT.set(parent == null ? this : parent);
  }

  public String getId() {
    return id;
  }

  public String getParentId() {
    return parent == null ? "" : parent.id;
  }

  public String getRootId() {
    return parent == null ? id : parent.getRootId();
  }

  @Override
  public String toString() {
    return "Xct[" + id + "]";
  }
}

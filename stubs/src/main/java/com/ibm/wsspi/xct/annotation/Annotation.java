/*
 * Stand-in for the cross-component trace annotation, which can't be had here: a name with values
 * and nested annotations, shown as name(value,nested(...)).
 */
package com.ibm.wsspi.xct.annotation;

import java.util.ArrayList;
import java.util.List;

public class Annotation {

  private final String name;
  private final List<Object> parts = new ArrayList<>();

  public Annotation(String name) {
    this.name = name;
  }

  public Annotation add(String... values) {
    parts.addAll(List.of((Object[]) values));
    return this;
  }

  public Annotation add(Annotation... annotations) {
    parts.addAll(List.of((Object[]) annotations));
    return this;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(name).append('(');
    for (int i = 0; i < parts.size(); i++) {
      sb.append(i == 0 ? "" : ",").append(parts.get(i));
    }
    return sb.append(')').toString();
  }
}

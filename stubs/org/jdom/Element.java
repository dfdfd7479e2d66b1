// Stand-in for the IDE's XML element (its own JDOM copy) in which editors and settings save their state.
package org.jdom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {
  private final String name;
  private final Map<String, String> attributes = new LinkedHashMap<>();
  private final List<Element> children = new ArrayList<>();

  public Element(String name) { this.name = name; }

  public String getName() { return name; }

  public String getAttributeValue(String name) { return attributes.get(name); }

  /**
   * JDOM throws on an illegal name or value; this stub accepts any.
   */
  public Element setAttribute(String name, String value) { attributes.put(name, value); return this; }

  public List<Element> getChildren() { return children; }

  public java.util.Set<String> getAttributeNames() { return attributes.keySet(); }

  public Element addContent(Element child) { children.add(child); return this; }

  /** No attributes and no children. */
  public boolean isEmpty() { return attributes.isEmpty() && children.isEmpty(); }
}

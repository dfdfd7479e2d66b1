// Stand-in for the IDE's XML element (its own JDOM copy) in which editors save their state.
package org.jdom

class Element(val name: String) {
  private val attributes = LinkedHashMap<String, String>()
  fun getAttributeValue(name: String): String? = attributes[name]
  fun setAttribute(name: String, value: String): Element = also { attributes[name] = value }
}

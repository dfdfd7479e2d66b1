// Stand-in for the IDE's XML helper: reads XML text into the element stand-in and writes it back.
package com.intellij.openapi.util

import com.intellij.serialization.SerializationException
import javax.xml.parsers.DocumentBuilderFactory
import org.jdom.Element
import org.xml.sax.InputSource

object JDOMUtil {
  @JvmStatic
  fun load(text: CharSequence): Element {
    val document = try {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(text.toString().reader()))
    }
    catch (e: Exception) {
      throw SerializationException("Not XML: ${e.message}", e)
    }
    return convert(document.documentElement)
  }

  /**
   * Only elements and attributes are copied here, so text inside elements is lost and write never
   * outputs any, whereas the IDE's JDOMUtil keeps it.
   */
  private fun convert(node: org.w3c.dom.Element): Element = Element(node.tagName).also { element ->
    (0 until node.attributes.length).map { node.attributes.item(it) }.forEach { element.setAttribute(it.nodeName, it.nodeValue) }
    (0 until node.childNodes.length).map { node.childNodes.item(it) }.filterIsInstance<org.w3c.dom.Element>().forEach { element.addContent(convert(it)) }
  }

  @JvmStatic
  fun write(element: Element): String = buildString { write(element, "") }

  private fun StringBuilder.write(element: Element, indent: String) {
    append(indent).append('<').append(element.name)
    element.attributeNames.forEach { append(' ').append(it).append("=\"").append(escape(element.getAttributeValue(it))).append('"') }
    if (element.children.isEmpty()) append("/>\n")
    else {
      append(">\n")
      element.children.forEach { write(it, "$indent  ") }
      append(indent).append("</").append(element.name).append(">\n")
    }
  }

  private fun escape(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
}

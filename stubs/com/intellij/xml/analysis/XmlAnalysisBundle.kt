// Stand-in for the XML analysis message bundle: the texts its XML and HTML inspections report, with {n} arguments.
package com.intellij.xml.analysis

import java.text.MessageFormat

object XmlAnalysisBundle {
  private val messages = mapOf(
    "xml.inspections.duplicate.attribute" to "Duplicate attribute {0}",
    "xml.inspections.unknown.html.tag" to "Unknown HTML tag {0}",
    "xml.inspections.element.is.not.allowed.here" to "Element {0} is not allowed here",
    "xml.inspections.attribute.is.not.allowed.here" to "Attribute {0} is not allowed here",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any): String = MessageFormat(messages[key] ?: "!$key!").format(params)
}

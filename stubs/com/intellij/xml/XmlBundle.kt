// Stand-in for the XML plug-in's message bundle: the texts its HTML inspections report, with {n} arguments.
package com.intellij.xml

import java.text.MessageFormat

object XmlBundle {
  private val messages = mapOf(
    "html.inspections.unknown.attribute" to "Unknown HTML attribute",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any): String = MessageFormat(messages[key] ?: "!$key!").format(params)
}

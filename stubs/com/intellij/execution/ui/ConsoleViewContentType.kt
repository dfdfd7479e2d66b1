// Stand-in for the IDE's console text kinds.
package com.intellij.execution.ui

import com.intellij.openapi.editor.markup.TextAttributes

open class ConsoleViewContentType(val name: String, val attributes: TextAttributes) {
  override fun toString(): String = name

  companion object {
    @JvmField val NORMAL_OUTPUT: ConsoleViewContentType = ConsoleViewContentType("NORMAL_OUTPUT", TextAttributes())
    @JvmField val LOG_DEBUG_OUTPUT: ConsoleViewContentType = ConsoleViewContentType("LOG_DEBUG_OUTPUT", TextAttributes(foregroundColor = java.awt.Color.GRAY))
  }
}

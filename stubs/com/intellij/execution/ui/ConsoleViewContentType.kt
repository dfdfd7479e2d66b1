// Stand-in for the IDE's console text kinds.
package com.intellij.execution.ui

import com.intellij.openapi.editor.markup.TextAttributes

open class ConsoleViewContentType(val name: String, val attributes: TextAttributes) {
  override fun toString(): String = name

  companion object {
    @JvmField val NORMAL_OUTPUT: ConsoleViewContentType = ConsoleViewContentType("NORMAL_OUTPUT", TextAttributes())
    /**
     * These colors are fixed here. The IDE's content types take their attributes from the current
     * color scheme.
     */
    @JvmField val LOG_DEBUG_OUTPUT: ConsoleViewContentType = ConsoleViewContentType("LOG_DEBUG_OUTPUT", TextAttributes(foregroundColor = java.awt.Color.GRAY))
    @JvmField val ERROR_OUTPUT: ConsoleViewContentType = ConsoleViewContentType("ERROR_OUTPUT", TextAttributes(foregroundColor = java.awt.Color.RED))
    @JvmField val SYSTEM_OUTPUT: ConsoleViewContentType = ConsoleViewContentType("SYSTEM_OUTPUT", TextAttributes())

    /** The kind of text that a process output stream prints. */
    @JvmStatic fun getConsoleViewType(outputType: com.intellij.execution.process.ProcessOutputType): ConsoleViewContentType = when (outputType) {
      com.intellij.execution.process.ProcessOutputType.STDERR -> ERROR_OUTPUT
      com.intellij.execution.process.ProcessOutputType.SYSTEM -> SYSTEM_OUTPUT
      else -> NORMAL_OUTPUT
    }
  }
}

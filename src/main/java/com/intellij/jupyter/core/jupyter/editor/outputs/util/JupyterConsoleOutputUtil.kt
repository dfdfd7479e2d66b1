package com.intellij.jupyter.core.jupyter.editor.outputs.util

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.util.Key

/**
 * Kept as a client property of the console; a value that is no List reads as empty.
 */
private val OLD_STRINGS_KEY = Key.create<List<String>>("jupyter.console.old.strings")

/** The strings that the console printed last, in order; empty before the first print. */
var ConsoleViewImpl.oldStrings: List<String>
  get() = getClientProperty(OLD_STRINGS_KEY) as? List<String> ?: emptyList()
  set(value) = putClientProperty(OLD_STRINGS_KEY, value)

/** Prints [line] in the colour of the output stream [outputType]. */
fun ConsoleViewImpl.printLine(line: String, outputType: ProcessOutputType) {
  // The output type picks the console content type, and with it the colour.
  print(line, ConsoleViewContentType.getConsoleViewType(outputType))
}

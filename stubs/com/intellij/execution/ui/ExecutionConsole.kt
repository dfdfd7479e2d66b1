// Stand-in for the IDE's run consoles: a console prints its text to standard output, as the run tab would show it.
package com.intellij.execution.ui

interface ExecutionConsole

interface ConsoleView : ExecutionConsole {
  fun print(text: String, contentType: ConsoleViewContentType)
}

/** The console of a run tab. */
class PrintingConsoleView : ConsoleView {
  override fun print(text: String, contentType: ConsoleViewContentType) = kotlin.io.print(text)
}

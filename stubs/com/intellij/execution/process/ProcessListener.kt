// Stand-in for the IDE's listener of a process's life and output.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

class ProcessEvent(val text: String = "", val exitCode: Int = 0)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

/** What a finished process printed. */
class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int)

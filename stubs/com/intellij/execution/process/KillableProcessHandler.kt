// Stand-in for the IDE's handler of a started process that can be killed.
package com.intellij.execution.process

open class KillableProcessHandler(val process: Process, val commandLine: String) {
  val isProcessTerminated: Boolean get() = !process.isAlive

  fun destroyProcess() {
    process.destroy()
  }

  fun killProcess() {
    process.destroyForcibly()
  }
}

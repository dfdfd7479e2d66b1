// Stand-in for the IDE's handler of a running process: its listeners hear when it terminates.
package com.intellij.execution.process

import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  @Volatile var isProcessTerminated: Boolean = false
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  /**
   * Only calls destroyProcessImpl. The IDE's handler first sends processWillTerminate to its
   * listeners; this one never does.
   */
  fun destroyProcess() = destroyProcessImpl()

  protected abstract fun destroyProcessImpl()

  protected abstract fun detachProcessImpl()

  abstract fun detachIsDefault(): Boolean

  abstract fun getProcessInput(): OutputStream?

  protected fun notifyProcessTerminated(exitCode: Int) {
    if (isProcessTerminated) return
    isProcessTerminated = true
    listeners.forEach { it.processTerminated(ProcessEvent(exitCode = exitCode)) }
  }
}

/*
 * Counts uses of the debugger that runs cells through the kernel's own debugger, with one
 * field-less event in group "jupyter.remote.debugger", version 1.
 */
package com.intellij.jupyter.py.debugger.remote.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

/** Statistics of the debugger that runs cells through the kernel's own debugger. */
internal object JupyterRemoteDebuggerUsageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("jupyter.remote.debugger", 1)
  /**
   * The event carries no fields of its own, so the project passed in when logging is its only
   * context.
   */
  private val debuggerUsed = GROUP.registerEvent("debugger.used")

  override fun getGroup(): EventLogGroup = GROUP

  fun logJupyterRemoteDebuggerIsUsed(project: Project) = debuggerUsed.log(project)
}

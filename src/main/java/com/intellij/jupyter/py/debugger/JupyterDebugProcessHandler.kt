/*
 * Stands in as the process handler for a Jupyter debug session, which has no OS process of its
 * own. Destroying or detaching looks up the last executed cell's notebook. If that notebook is
 * under debug, the handler interrupts the kernel. It then reports termination, marks the debug
 * session finished and prints a disconnected message.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.getJupyterBackedVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionInterruptService
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import java.io.OutputStream

class JupyterDebugProcessHandler(val project: Project, val session: XDebugSession) : ProcessHandler() {
  override fun destroyProcessImpl() {
    val debugProcess = session.debugProcess as? JupyterDebugProcess
    val latestExecutedCell = debugProcess?.latestExecutedCell
    // When the debug process is not a `JupyterDebugProcess`, the handler only reports termination.
    if (latestExecutedCell != null) {
      val (jupyterCell, _) = latestExecutedCell
      ApplicationManager.getApplication().runReadAction {
        val notebookVirtualFile = jupyterCell.getJupyterBackedVirtualFile() ?: return@runReadAction
        val sessionPath = JupyterSessionPath(notebookVirtualFile)

        val jupyterDebugSessionManager = JupyterDebugSessionManager.getInstance(project)
        if (jupyterDebugSessionManager.isSessionUnderDebug(sessionPath)) {
          try {
            JupyterExecutionInterruptService.getInstance(project).interruptJupyterKernel(notebookVirtualFile)
          }
          catch (e: Exception) {
            JupyterDebugProcess.LOG.warn(e.message)
            session.stop()
          }
        }
        notifyProcessTerminated(0)
        // Runs after termination is reported, so the manager stops treating this notebook path as
        // under debug.
        jupyterDebugSessionManager.debugInSessionFinished(sessionPath)
      }
      debugProcess.printToConsole("${JupyterBundle.message("debugger.disconnected")}\n", ConsoleViewContentType.SYSTEM_OUTPUT)
    }
    else {
      notifyProcessTerminated(0)
    }
  }

  override fun detachProcessImpl() {
    // Detaching does the same as destroying. Because `detachIsDefault` is false, stopping destroys
    // by default.
    destroyProcessImpl()
  }

  override fun detachIsDefault(): Boolean = false

  override fun getProcessInput(): OutputStream? = null
}

/*
 * Starts a debug session for a notebook cell in the remote Jupyter case. canRun always answers
 * false and execute does nothing, so the run-configuration machinery never picks this runner; work
 * happens only in createDebugSession. That method records usage, launches an asynchronous job on a
 * project-scoped coroutine scope, and exposes its result as a CompletableFuture. It then adds a
 * breakpoint to the cell when needed and opens a debugger tab whose closure receives that future
 * together with the cell and its pointer.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.py.debugger.JupyterAutoBreakpointHelper
import com.intellij.jupyter.py.debugger.remote.statistics.JupyterRemoteDebuggerUsageCollector
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

class JupyterRemoteDebugRunner : NotebookDebugRunner {
  companion object {
    private val instance = JupyterRemoteDebugRunner()

    fun getInstance(): JupyterRemoteDebugRunner = instance
  }

  override fun getRunnerId(): String = "JupyterRemoteDebugRunner"

  override val connectionNotifier: DebugConnectionNotifier.DoNothing = DebugConnectionNotifier.DoNothing

  override fun canRun(executorId: String, profile: RunProfile): Boolean = false

  override fun execute(environment: ExecutionEnvironment) {
  }

  override fun createDebugSession(
    project: Project,
    jupyterPsiCell: JupyterPsiCell,
    cellPointer: NotebookIntervalPointer,
    virtualFile: VirtualFile,
    connectionNotifier: DebugConnectionNotifier,
    output: OutputConsumer?,
    afterCellExecuted: () -> Unit
  ): XDebugSession {
    JupyterRemoteDebuggerUsageCollector.logJupyterRemoteDebuggerIsUsed(project)

    val notebookFile = jupyterPsiCell.containingFile

    // The job is launched before the debugger tab opens, so the session closure below receives a
    // future that may still be running. The coroutine name carries the notebook file name.
    val deferredDebugSession = NotebookDisposable.forProject(project).async(
      CoroutineName("Jupyter executor for ${notebookFile.name}"),
      block = JupyterRemoteDebugRunnerCreateDebugSessionFutureClosure(project, notebookFile)
    ).asCompletableFuture()

    // Runs before the session starts, so any breakpoint added here already exists when the
    // debugger begins.
    JupyterAutoBreakpointHelper.addBreakpointToCellIfNeeded(cellPointer, project, virtualFile)

    val xDebuggerManager = XDebuggerManager.getInstance(project)

    // Opens the debugger tab titled with the notebook file name; session setup is handed to the
    // closure, which holds the pending future.
    @Suppress("UnstableApiUsage")
    val xDebugSession = xDebuggerManager.startSessionAndShowTab(
      notebookFile.name,
      JupyterCoreIcons.JupyterNotebook,
      null,
      false,
      JupyterRemoteDebugRunnerCreateDebugSessionClosure(project, deferredDebugSession, jupyterPsiCell, cellPointer)
    )

    return xDebugSession
  }
}

/*
 * Two pieces of a remote cell debug session: a coroutine body that finds or starts the kernel
 * session of the notebook, and the starter that builds the session's JupyterRemoteDebugProcess.
 * The starter takes the kernel session as a CompletableFuture, so the debug process is built
 * without waiting for that session.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.execution.ui.PrintingConsoleView
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.util.concurrent.CompletableFuture

/** The kernel session of the debugged notebook, started when there is none. */
class JupyterRemoteDebugRunnerCreateDebugSessionFutureClosure(private val project: Project, private val notebookFile: PsiFile) :
  suspend (CoroutineScope) -> JupyterNotebookSession {
  /**
   * Each failure throws a JupyterExecutionException that names the notebook, so the caller gets a
   * reason instead of a null session.
   */
  override suspend fun invoke(scope: CoroutineScope): JupyterNotebookSession {
    // A PsiFile with no virtual file, or one whose file takeIfBacked turns down, counts as not
    // loaded.
    val file = notebookFile.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: throw JupyterExecutionException("${notebookFile.name} is not loaded")
    // getOrCreateSession gives the notebook's session, starting one when there is none; a null
    // from it is reported as the notebook having no kernel.
    return JupyterRuntimeService.getInstance(project).getOrCreateSession(file) ?: throw JupyterExecutionException("${notebookFile.name} has no kernel")
  }
}

/** The debug process of the session: the cell's, speaking to the kernel once its session is there. */
class JupyterRemoteDebugRunnerCreateDebugSessionClosure(
  @Suppress("unused") private val project: Project,
  private val notebookSession: CompletableFuture<JupyterNotebookSession>,
  private val cell: JupyterPsiCell,
  private val cellPointer: NotebookIntervalPointer,
) : XDebugProcessStarter() {
  /**
   * Each debug session gets a new console, and the future is passed on to the process as it is,
   * whether or not it has completed.
   */
  override fun start(session: XDebugSession): XDebugProcess = JupyterRemoteDebugProcess(session, notebookSession, cell, cellPointer, PrintingConsoleView())
}

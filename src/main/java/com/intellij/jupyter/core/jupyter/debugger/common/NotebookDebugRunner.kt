package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.isRemoteRemoteJupyterServerSettings
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/** Gets what a debugged cell prints; the debuggers here show it in the cell. */
interface OutputConsumer

/** What a debug session does once the debugger has connected to the kernel, e.g. run the debugged cell. */
fun interface DebugConnectionNotifier {
  /**
   * Called once the debugger is connected; output may be null.
   */
  fun executeAfterConnection(project: Project, cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer, session: XDebugSession, output: OutputConsumer?)

  /** For a debugger that runs the cell itself. */
  object DoNothing : DebugConnectionNotifier {
    override fun executeAfterConnection(project: Project, cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer, session: XDebugSession, output: OutputConsumer?) {}
  }
}

/** Debugs one cell of a notebook in a new debug session; registered as a program runner under its runner id. */
interface NotebookDebugRunner : ProgramRunner<Any> {
  /**
   * What runs once this runner's debugger has connected.
   */
  val connectionNotifier: DebugConnectionNotifier

  /** A notebook debugger claims no run profile: its sessions are created only through createDebugSession. */
  override fun canRun(executorId: String, profile: RunProfile): Boolean = false

  /**
   * Does nothing: canRun is always false, so the run framework never hands this runner an
   * environment.
   */
  override fun execute(environment: ExecutionEnvironment) {}

  /**
   * Starts a debug session for the cell at cellPointer in virtualFile; connectionNotifier runs
   * once the debugger connects.
   */
  fun createDebugSession(
    project: Project,
    jupyterPsiCell: JupyterPsiCell,
    cellPointer: NotebookIntervalPointer,
    virtualFile: VirtualFile,
    connectionNotifier: DebugConnectionNotifier,
    output: OutputConsumer?,
    afterCellExecuted: () -> Unit,
  ): XDebugSession
}

/**
 * Picks a notebook's debug runner by where its kernel runs.
 */
object JupyterDebugRunnerProvider {
  /** Runs the kernel's debugger next to the IDE, reached by the kernel over a local socket. */
  const val LOCAL_RUNNER_ID: String = "JupyterDebugRunner"

  /** Speaks the kernel's debug protocol through its server, for kernels on another machine. */
  const val REMOTE_RUNNER_ID: String = "JupyterRemoteDebugRunner"

  /** The local debugger for a notebook on the managed server, the remote one for a notebook on a configured server. */
  fun getSuitableDebugRunner(project: Project, file: BackedNotebookVirtualFile): NotebookDebugRunner {
    // Remote server settings for the notebook select the remote runner; every other notebook gets
    // the local one.
    val id = if (isRemoteRemoteJupyterServerSettings(project, file.file)) REMOTE_RUNNER_ID else LOCAL_RUNNER_ID
    // A runner that is missing, or is not a NotebookDebugRunner, fails as
    // JupyterExecutionException rather than a cast error.
    return ProgramRunner.findRunnerById(id) as? NotebookDebugRunner ?: throw JupyterExecutionException("No debugger $id is registered")
  }
}

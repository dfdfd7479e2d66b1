/*
 * Starts the debug session of a notebook cell whose kernel runs on this machine.
 * createDebugSession first makes sure the cell has a breakpoint, then opens a loopback socket on a
 * free port, and starts a session whose JupyterDebugProcess is built on that socket. Only after
 * that does it call connect on the process. The notifier given to that process is the one passed
 * to createDebugSession; the connectionNotifier property hands cell execution to
 * JupyterDebugAction.executeCell.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.ui.PrintingConsoleView
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import java.net.InetAddress
import java.net.ServerSocket
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * Debugs a cell of a notebook whose kernel runs on this machine: the kernel's pydevd connects to a socket of the IDE, then
 * the cell runs under it.
 */
class JupyterDebugRunner : NotebookDebugRunner {
  override fun getRunnerId(): String = JupyterDebugRunnerProvider.LOCAL_RUNNER_ID

  override val connectionNotifier: DebugConnectionNotifier = DebugConnectionNotifier { project, cell, cellPointer, session, output ->
    JupyterDebugAction.executeCell(project, cell, cellPointer, session, output)
  }

  override fun createDebugSession(
    project: Project,
    jupyterPsiCell: JupyterPsiCell,
    cellPointer: NotebookIntervalPointer,
    virtualFile: VirtualFile,
    connectionNotifier: DebugConnectionNotifier,
    output: OutputConsumer?,
    afterCellExecuted: () -> Unit,
  ): XDebugSession {
    // This runs before the session starts: a cell without breakpoints gets one on its first line
    // that is neither blank nor a comment. Nothing is added when the cell is gone or already has a
    // breakpoint.
    JupyterAutoBreakpointHelper.addBreakpointToCellIfNeeded(cellPointer, project, virtualFile)
    // Port 0 lets the system pick a free port and backlog 0 takes the default; the loopback
    // address accepts connections from this machine only.
    val serverSocket = ServerSocket(0, 0, InetAddress.getLoopbackAddress())
    val session = XDebuggerManager.getInstance(project).startSessionAndShowTab(virtualFile.name, JupyterCoreIcons.JupyterNotebook, null, false,
                                                                               object : XDebugProcessStarter() {
      // startSessionAndShowTab calls this starter before it returns the session, so the cast of
      // session.debugProcess on the next statement holds, because the process built here is a
      // JupyterDebugProcess.
      override fun start(session: XDebugSession): XDebugProcess =
        JupyterDebugProcess(session, serverSocket, PrintingConsoleView(), JupyterDebugProcessHandler(project, session), jupyterPsiCell,
                            cellPointer, connectionNotifier, output, afterCellExecuted)
    })
    (session.debugProcess as JupyterDebugProcess).connect(jupyterPsiCell, cellPointer)
    return session
  }
}

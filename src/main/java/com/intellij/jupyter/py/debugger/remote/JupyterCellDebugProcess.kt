package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.debugger.PyThreadInfo
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/** A debug process of one notebook cell: the cell, its code and where it lies, and the kernel's threads that stopped in it. */
abstract class JupyterCellDebugProcess(session: XDebugSession) : XDebugProcess(session) {
  abstract val cell: JupyterPsiCell
  abstract val cellPointer: NotebookIntervalPointer
  abstract val cellCode: String
  abstract val cellVirtualFile: VirtualFile
  /**
   * start is the marker line, so line n of the cell's code (counted from 1) is editor line
   * start.line + n.
   */
  abstract val cellPosition: JupyterCellSourcePosition

  abstract fun getThreads(): MutableCollection<PyThreadInfo>

  /** A thread of the kernel stopped: the session shows where. */
  abstract fun threadSuspended(threadInfo: PyThreadInfo, updateSourcePosition: Boolean)
}

/** Why a thread of the kernel stopped; the debugger tells it as the ordinal. */
enum class StopReason { BREAKPOINT, STEP, EXCEPTION, PAUSE, ENTRY }

/**
 * One logger shared by the remote debugger's classes.
 */
object JupyterRemoteDebugLog {
  val LOG: Logger = Logger.getInstance(JupyterRemoteDebugLog::class.java)
}

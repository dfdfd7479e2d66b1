// Stand-in for the IDE's debugger: the sessions of a project, each paused at a source position with the variables of its frame.
// Nothing runs a program here: a paused session is the state that a debugger run would leave.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.impl.XDebugSessionImpl
import java.util.concurrent.ConcurrentHashMap

interface XSourcePosition {
  val file: VirtualFile
  val offset: Int
}

interface XDebugSession {
  val currentPosition: XSourcePosition?
}

class XDebuggerManager private constructor() {
  /** The session the user is looking at: the last one paused. */
  var currentSession: XDebugSession? = null
    private set

  /** A session paused at [offset] of [file], whose frame holds [variables] (name to value). */
  fun pausedSession(file: VirtualFile, offset: Int, variables: Map<String, String>): XDebugSession =
    XDebugSessionImpl(object : XSourcePosition {
      override val file = file
      override val offset = offset
    }, variables).also { currentSession = it }

  companion object {
    private val managers = ConcurrentHashMap<Project, XDebuggerManager>()

    @JvmStatic fun getInstance(project: Project): XDebuggerManager = managers.getOrPut(project) { XDebuggerManager() }
  }
}

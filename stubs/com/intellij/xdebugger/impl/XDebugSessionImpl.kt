// Stand-in for the IDE's debugger session implementation: its position and the variables of its current frame.
package com.intellij.xdebugger.impl

import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition

class XDebugSessionImpl(override val currentPosition: XSourcePosition?, val frameVariables: Map<String, String>) : XDebugSession

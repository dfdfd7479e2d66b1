// Stand-in for the IDE's provider of the debugger's expression editors.
package com.intellij.xdebugger.evaluation

abstract class XDebuggerEditorsProvider

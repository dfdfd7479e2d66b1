// Stand-in for the debugger's list of child values of a node (variables of a frame).
package com.intellij.xdebugger.frame

open class XValueChildrenList

// Stand-in for the Python plug-in's line breakpoint type: the breakpoint stand-in has one kind of breakpoint and hands
// each to every handler, whatever type class the handler names.
package com.jetbrains.python.debugger

class PyLineBreakpointType

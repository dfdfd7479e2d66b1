// Stand-in for the Python plug-in's data viewer of arrays and data frames: the viewer it opens is printed.
package com.jetbrains.python.debugger.containerview

import com.intellij.openapi.project.Project
import com.jetbrains.python.debugger.PyDebugValue

object PyViewNumericContainerAction {
  @JvmStatic fun showNumericViewer(@Suppress("UNUSED_PARAMETER") project: Project, value: PyDebugValue) = println("Data viewer: ${value.name}")
}

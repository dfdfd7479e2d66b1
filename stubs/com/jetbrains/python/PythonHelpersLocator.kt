// Stand-in for the Python plug-in's helpers, the scripts it puts on an interpreter's path: its debugger "pydev" is the
// pydevd that debugpy bundles, in the folder of -Dpython.helpers.pydev (by default where Debian's python3-debugpy has it).
package com.jetbrains.python

object PythonHelpersLocator {
  /**
   * Only "pydev" is known here; the Python plug-in resolves any helper name.
   */
  @JvmStatic fun findPathStringInHelpers(name: String): String = when (name) {
    "pydev" -> System.getProperty("python.helpers.pydev") ?: "/usr/lib/python3/dist-packages/debugpy/_vendored/pydevd"
    else -> throw IllegalArgumentException("No Python helper $name")
  }
}

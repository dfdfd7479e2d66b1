// Stand-in for the Python plug-in's debugger settings.
package com.jetbrains.python.debugger.settings

class PyDebuggerSettings private constructor() {
  /** How variables' values are loaded: with the variables, after them, or when the user asks. */
  enum class ValuesPolicy { SYNC, ASYNC, ON_DEMAND }

  var isSimplifiedView: Boolean = true
  var valuesPolicy: ValuesPolicy = ValuesPolicy.SYNC

  companion object {
    private val instance = PyDebuggerSettings()

    @JvmStatic fun getInstance(): PyDebuggerSettings = instance
  }
}

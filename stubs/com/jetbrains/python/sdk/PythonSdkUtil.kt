// Stand-in for the Python plug-in's interpreter lookup: no module here has a Python interpreter configured.
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk

object PythonSdkUtil {
  @JvmStatic fun findPythonSdk(module: Module?): Sdk? = null
}

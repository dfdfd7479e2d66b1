// Stand-in for the Python plug-in's package manager: the interpreter's packages as pip lists them; a project here has no interpreter set up, so none.
package com.jetbrains.python.packaging

import com.intellij.openapi.projectRoots.Sdk

class PyRequirement(val name: String)

class PyPackage(val name: String, val version: String, val requirements: List<PyRequirement> = emptyList())

class PyPackageManager private constructor(private val sdk: Sdk) {
  /**
   * Always null in this stub, unlike the plug-in, which gives its cached list once it has loaded
   * one.
   */
  val packages: List<PyPackage>? get() = null

  companion object {
    @JvmStatic fun getInstance(sdk: Sdk): PyPackageManager = PyPackageManager(sdk)
  }
}

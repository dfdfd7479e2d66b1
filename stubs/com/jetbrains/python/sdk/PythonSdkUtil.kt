// Stand-in for the Python plug-in's interpreter lookup: no module here has a Python interpreter configured; the project's
// interpreter is the one the system property `python.sdk.path` names (a python executable), if any.
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

object PythonSdkUtil {
  @JvmStatic fun findPythonSdk(module: Module?): Sdk? = null

  /**
   * Judges by the executable's name, unlike the plug-in, which checks the SDK's type.
   */
  @JvmStatic fun isPythonSdk(sdk: Sdk): Boolean = sdk.homePath?.substringAfterLast('/')?.startsWith("python") == true
}

/** The project's Python interpreter. */
fun Project.getPythonSdk(): Sdk? = System.getProperty("python.sdk.path")?.let { Sdk("Python", it) }

@JvmName("getProjectPythonSdk")
fun getPythonSdk(project: Project): Sdk? = project.getPythonSdk()

/** The module's own Python interpreter. */
fun getPythonSdk(module: Module): Sdk? = PythonSdkUtil.findPythonSdk(module)

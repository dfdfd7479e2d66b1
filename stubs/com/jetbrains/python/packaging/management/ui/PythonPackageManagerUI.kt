// Stand-in for the Python plug-in's package installing with progress: runs the interpreter's pip.
package com.jetbrains.python.packaging.management.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.packaging.management.PythonPackage
import com.jetbrains.python.packaging.management.PythonPackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PythonPackageManagerUI private constructor(val manager: PythonPackageManager) {
  companion object {
    @JvmStatic fun forSdk(project: Project, sdk: Sdk): PythonPackageManagerUI = PythonPackageManagerUI(PythonPackageManager.forSdk(project, sdk))
  }
}

/** Installs the package with `pip install`; the interpreter's packages afterwards, or null when pip failed. */
suspend fun PythonPackageManagerUI.installPackageBackground(name: String): List<PythonPackage>? {
  val home = manager.sdk.homePath ?: return null
  val installed = withContext(Dispatchers.IO) {
    runCatching { ProcessBuilder(home, "-m", "pip", "install", name).inheritIO().start().waitFor() == 0 }.getOrDefault(false)
  }
  return if (installed) manager.listInstalledPackages() else null
}

// Stand-in for the Python plug-in's package manager of an interpreter: asks the interpreter which distributions it has.
package com.jetbrains.python.packaging.management

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PythonPackage(val name: String, val version: String)

class PythonPackageManager private constructor(val project: Project, val sdk: Sdk) {
  /** The distributions that the interpreter's `importlib.metadata` finds; none when it cannot be run. */
  suspend fun listInstalledPackages(): List<PythonPackage> = withContext(Dispatchers.IO) {
    val home = sdk.homePath ?: return@withContext emptyList()
    runCatching {
      val process = ProcessBuilder(home, "-c", LIST_SCRIPT).start()
      val lines = process.inputStream.bufferedReader().readLines()
      if (process.waitFor() != 0) emptyList()
      else lines.mapNotNull { line -> line.split('\t').takeIf { it.size == 2 }?.let { PythonPackage(it[0], it[1]) } }
    }.getOrDefault(emptyList())
  }

  companion object {
    private const val LIST_SCRIPT = "import importlib.metadata as m\nfor d in m.distributions(): print(d.metadata['Name'], d.version, sep='\\t')"

    @JvmStatic fun forSdk(project: Project, sdk: Sdk): PythonPackageManager = PythonPackageManager(project, sdk)
  }
}

/** Distribution names compare as pip compares them: case, `-`, `_` and `.` aside. */
private fun normalized(name: String): String = name.lowercase().replace(Regex("[-_.]+"), "-")

suspend fun PythonPackageManager.getInstalledPackage(name: String): PythonPackage? =
  listInstalledPackages().firstOrNull { normalized(it.name) == normalized(name) }

suspend fun PythonPackageManager.hasInstalledPackage(name: String): Boolean = getInstalledPackage(name) != null

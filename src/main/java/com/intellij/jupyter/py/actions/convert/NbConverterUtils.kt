/*
 * Finds a Python SDK for a notebook file, then runs export work for that file on Dispatchers.IO.
 * The exported function resolves the SDK first and fails at once if there is none. Only after that
 * does it hand the SDK, format, file, extra arguments, project and timeout to a block that runs on
 * the IO dispatcher.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.getPythonSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object NbConverterUtils {
  /**
   * Used when a caller passes no timeout.
   */
  val DEFAULT_TIMEOUT: Duration = 5.seconds

  suspend fun execNbConvertExportCode(project: Project,
                                      file: VirtualFile,
                                      format: String,
                                      timeout: Duration = DEFAULT_TIMEOUT,
                                      nbconvertArgs: Array<String> = emptyArray()) {
    // Throws IllegalStateException before any IO work starts, so an export is never attempted
    // without an SDK.
    val sdk = findSdk(file, project) ?: error("Cannot find sdk for ${file.path}")
    withContext(Dispatchers.IO,
                NbConverterUtilsExecNbConvertExportCodeClosure2(sdk, format, file, nbconvertArgs, project, timeout))
  }

  private fun findSdk(virtualFile: VirtualFile, project: Project): Sdk? {
    val module = ModuleUtil.findModuleForFile(virtualFile, project)
    // The SDK of the file's module comes first; the project-level Python SDK is used only when
    // that lookup gives none.
    return PythonSdkUtil.findPythonSdk(module) ?: project.getPythonSdk()
  }
}

/*
 * On Windows hosts with an Intel 32-bit or 64-bit CPU, this finds or unpacks a bundled CPU
 * detector executable and runs it to get CPU information as text. The lazy path property is worked
 * out once per instance. It reuses an executable already on disk, or wipes its folder and extracts
 * the plugin's zip archive for the current OS and CPU. On any other platform, or on failure, it
 * yields null. getCpuInfo verifies the executable against a sibling "sign" file before running it,
 * returns its stdout and turns every failure into null.
 */
package org.jetbrains.completion.full.line.impl.hardware

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.openapi.application.PluginPathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.util.io.NioFiles
import com.intellij.util.io.ZipUtil
import com.intellij.util.io.createDirectories
import com.intellij.util.io.createParentDirectories
import com.intellij.util.system.CpuArch
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolute
import kotlin.io.path.absolutePathString
import org.jetbrains.completion.full.line.impl.local.HostApi
import org.jetbrains.completion.full.line.impl.local.files.LocalModelsFilesService
import org.jetbrains.completion.full.line.local.services.SignManager

class CpuDetector {
  private val LOG = MLCompletionLogger(Logger.getInstance(CpuDetector::class.java), MLCompletionLogger.FeatureType.Completion)

  /**
   * Computed at most once per instance. Errors are caught inside, so a null result is kept and
   * extraction is not retried by this instance.
   */
  private val detectorExecutable: Path? by lazy {
    when {
      SystemInfoRt.isWindows && (CpuArch.isIntel64() || CpuArch.isIntel32()) -> {
        val baseName = "cpu-detector"
        // The detector lives in the cpu-detector folder under the local models root.
        // createParentDirectories only ensures that the root exists, and the folder itself is made
        // during extraction.
        val root = LocalModelsFilesService.getInstance().root.absolute()
          .resolve(baseName)
          .createParentDirectories()
        val fullPath = root.resolve("$baseName.exe")

        when {
          // An existing executable is reused without extracting again. Its signature is checked
          // only later, in getCpuInfo.
          Files.exists(fullPath) -> {
            LOG.info("CPU detector found: $fullPath")
            fullPath
          }
          else -> try {
            // A missing archive makes the whole lazy value null, with nothing logged.
            val bundledDetectorArchive = PluginPathManager.getPluginResource(javaClass,
                                                                             "full-line-cpu-detector-${HostApi.os}-${HostApi.cpu}.zip") ?: return@lazy null
            LOG.info("Getting CPU detector from: $bundledDetectorArchive")
            // Clears leftovers from any earlier extraction so the folder holds only the archive's
            // contents.
            NioFiles.deleteRecursively(root)
            root.createDirectories()
            ZipUtil.extract(bundledDetectorArchive.toPath(), root, null, true)
            LOG.info("CPU detector is ready: $fullPath")
            fullPath
          }
          catch (t: Throwable) {
            LOG.warn("Cannot extract CPU detector: $t")
            null
          }
        }
      }
      else -> null
    }
  }

  fun getCpuInfo(): String? {
    val detectorExecutable = detectorExecutable ?: return null

    // The signature file is resolved as a sibling, so a path without a parent cannot be verified.
    if (detectorExecutable.parent == null) {
      LOG.warn("There's no parent dir for CPU detector")
      return null
    }

    try {
      // Any throwable from verification stops the call before the executable is run.
      SignManager.getInstance().verify(detectorExecutable, detectorExecutable.resolveSibling("sign"))
    }
    catch (t : Throwable) {
      LOG.warn("CPU detector check failed: $t")
      return null
    }

    try {
      val output = ExecUtil.execAndGetOutput(GeneralCommandLine(detectorExecutable.absolutePathString()))
      // Stderr is only logged. Stdout is still returned when stderr is not empty.
      if (output.stderr.isNotEmpty()) {
        LOG.warn("CPU detector call stderr: ${output.stderr}")
      }
      return output.stdout
    }
    catch (t: Throwable) {
      LOG.warn("CPU detector call failed: $t")
      return null
    }
  }
}

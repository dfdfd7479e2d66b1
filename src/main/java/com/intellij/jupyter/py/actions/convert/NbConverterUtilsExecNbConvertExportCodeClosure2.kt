package com.intellij.jupyter.py.actions.convert

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/**
 * Exports [file] to [format] with the interpreter's nbconvert (`python -m nbconvert --to FORMAT ARGS FILE`), in the
 * notebook's folder; the result lands beside the notebook, and that folder is refreshed so the IDE sees it. The export
 * fails when it runs longer than [timeout] or exits with an error, with nbconvert's output in the message.
 */
internal class NbConverterUtilsExecNbConvertExportCodeClosure2(
  private val sdk: Sdk,
  private val format: String,
  private val file: VirtualFile,
  private val nbconvertArgs: Array<String>,
  private val project: Project,
  private val timeout: Duration,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // An interpreter without a home path cannot be run, so the export fails here.
    val python = sdk.homePath ?: error("No interpreter path for ${sdk.name}")
    val notebook = File(file.path)
    // Only the file name is passed, since the process runs in the notebook's folder; the extra
    // arguments go between the format and the file.
    val command = listOf(python, "-m", "nbconvert", "--to", format, *nbconvertArgs, notebook.name)
    // Errors are merged into the output, so the failure message carries both.
    val process = ProcessBuilder(command).directory(notebook.parentFile).redirectErrorStream(true).start()
    val output = StringBuilder()
    // The output is read on its own thread while waitFor runs, so the child never blocks on a full
    // pipe.
    val reader = Thread { output.append(process.inputStream.bufferedReader().readText()) }.apply { start() }
    if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
      // On timeout the process is killed; its stream then closes and the reader thread ends.
      process.destroyForcibly()
      error("nbconvert did not finish within $timeout for ${file.path}")
    }
    // Waits for the reader, so the output is complete before the message is built.
    reader.join()
    if (process.exitValue() != 0) {
      error("nbconvert failed for ${file.path} (exit code ${process.exitValue()}): ${output.toString().trim()}")
    }
    // Non-recursive and synchronous refresh of the notebook's folder only.
    LocalFileSystem.getInstance().refreshAndFindFileByIoFile(notebook.parentFile)?.refresh(false, false)
  }
}

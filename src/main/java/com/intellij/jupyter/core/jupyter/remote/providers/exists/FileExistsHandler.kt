package com.intellij.jupyter.core.jupyter.remote.providers.exists

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/** Decides, while files are copied to a Jupyter server, what happens to a file that is already there. */
interface FileExistsHandler {
  var fileExistsUserAnswer: RemoteJupyterOverwriteChoice

  /**
   * targetDir is a plain string here, unlike the remote path of the suspend check.
   */
  fun shouldOverwriteExistingFile(targetDir: String, fileName: String): Boolean

  /** Whether [fileName] may be copied into [remoteTargetDir]; throws [CopyingCancelException] to stop the whole copy. */
  suspend fun canProceedWithRemoteFile(remoteTargetDir: JupyterRemotePath, fileName: String): Boolean

  /**
   * Thrown to stop the whole copy, not just the current file.
   */
  class CopyingCancelException : Exception()
}

enum class RemoteFileExistsCheckResult { YES, NO, UNKNOWN }

/** The user's answer when a copied file already exists on the server. */
enum class RemoteJupyterOverwriteChoice {
  OVERWRITE, OVERWRITE_ALL, SKIP, SKIP_ALL;

  companion object {
    /** Asks whether to overwrite [fileName] in [targetDir]; the "all" answers are offered when several files are copied. */
    fun askUser(project: Project, targetDir: String, fileName: String, title: String, multipleFiles: Boolean): RemoteJupyterOverwriteChoice {
      // Buttons follow the declaration order of the entries. The "all" answers appear only when
      // several files are copied.
      val choices = if (multipleFiles) entries.toList() else listOf(OVERWRITE, SKIP)
      // Bundle keys are built from the lowercased names, for example
      // "Jupyter.remote.file.exists.overwrite_all", so renaming an entry needs a new key.
      val options = choices.map { JupyterRemoteBundle.message("Jupyter.remote.file.exists.${it.name.lowercase()}") }.toTypedArray()
      val message = JupyterRemoteBundle.message("Jupyter.remote.file.exists", fileName, targetDir)
      // SKIP is the default button, so pressing Enter never overwrites.
      val answer = Messages.showDialog(message, title, options, choices.indexOf(SKIP), Messages.getWarningIcon())
      // Closing the dialog returns -1, which maps to SKIP.
      return choices.getOrNull(answer) ?: SKIP
    }
  }
}

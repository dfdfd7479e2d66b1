/*
 * Decides whether copying a file into a remote Jupyter directory may go ahead when a file of that
 * name might already exist there. canProceedWithRemoteFile looks the target up through the file
 * contents API and, on a hit, defers to shouldOverwriteExistingFile, which shows a dialog on the
 * UI thread. Answers that apply to all files are stored in fileExistsUserAnswer, so later calls on
 * the same handler skip the dialog. A failed lookup is reported to the user and aborts the copy
 * with CopyingCancelException.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.exists

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.providers.exists.RemoteJupyterOverwriteChoice.OVERWRITE
import com.intellij.jupyter.core.jupyter.remote.providers.exists.RemoteJupyterOverwriteChoice.OVERWRITE_ALL
import com.intellij.jupyter.core.jupyter.remote.providers.exists.RemoteJupyterOverwriteChoice.SKIP
import com.intellij.jupyter.core.jupyter.remote.providers.exists.RemoteJupyterOverwriteChoice.SKIP_ALL
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.project.Project
import com.intellij.refactoring.RefactoringBundle

class DefaultFileExistsHandler(
  val project: Project,
) : FileExistsHandler {

  /**
   * Starts as SKIP, which still lets the next conflict prompt; only SKIP_ALL or OVERWRITE_ALL
   * stored here suppress later dialogs.
   */
  override var fileExistsUserAnswer: RemoteJupyterOverwriteChoice = RemoteJupyterOverwriteChoice.SKIP

  override fun shouldOverwriteExistingFile(targetDir: String, fileName: String): Boolean {
    return when (fileExistsUserAnswer) {
      SKIP_ALL -> false
      OVERWRITE_ALL -> true
      else -> {
        // The caller blocks until the dialog returns, so suspend callers wait for the user here.
        val userAnswer = invokeAndWaitIfNeeded {
          RemoteJupyterOverwriteChoice.askUser(project, targetDir, fileName, RefactoringBundle.message("copy.handler.copy.files.directories"), true)
        }

        return when (userAnswer) {
          SKIP_ALL -> {
            // Only the two all-file answers are remembered; OVERWRITE and SKIP apply to this file
            // alone.
            fileExistsUserAnswer = userAnswer
            false
          }
          OVERWRITE_ALL -> {
            fileExistsUserAnswer = userAnswer
            true
          }
          OVERWRITE -> true
          SKIP -> false
        }
      }
    }
  }

  override suspend fun canProceedWithRemoteFile(remoteTargetDir: JupyterRemotePath, fileName: String): Boolean {
    // OVERWRITE_ALL skips even the remote lookup, while SKIP_ALL still performs it and is then
    // answered without a dialog.
    if (fileExistsUserAnswer == OVERWRITE_ALL) {
      return true
    }
    val result = try {
      isRemoteFileExists(remoteTargetDir, fileName)
    }
    catch (e: Throwable) {
      // Any lookup failure becomes UNKNOWN, which throws below and cancels the whole copy instead
      // of skipping one file.
      JupyterNotification.notifyRfsError(
        project,
        JupyterRemoteBundle.message("Jupyter.remote.unknown.remote.file.status.copying.aborted", remoteTargetDir.resolve(fileName).fullPath),
        showSettings = false,
        e)
      RemoteFileExistsCheckResult.UNKNOWN
    }
    when (result) {
      RemoteFileExistsCheckResult.YES -> {
        if (!shouldOverwriteExistingFile(
            remoteTargetDir.jupyterPath,
            fileName)) {
          return false
        }
      }
      RemoteFileExistsCheckResult.NO -> {}
      RemoteFileExistsCheckResult.UNKNOWN ->

        throw FileExistsHandler.CopyingCancelException()
    }
    return true
  }

  private suspend fun isRemoteFileExists(remoteDirectory: JupyterRemotePath, fileName: String): RemoteFileExistsCheckResult {
    val remotePath = remoteDirectory.resolve(fileName)
    // Both a missing API and a null node count as NO; includeContent = false requests only
    // metadata.
    val jupyterFileInfo = remoteDirectory.getFileContentsApi()?.getFileNode(remotePath, includeContent = false)
    return if (jupyterFileInfo != null) {
      RemoteFileExistsCheckResult.YES
    }
    else {
      RemoteFileExistsCheckResult.NO
    }
  }
}

/*
 * Renames one remote Jupyter file by resolving the new name against its parent and asking the file
 * contents API to move it.
 */
package com.intellij.jupyter.core.jupyter.remote.refactoring

import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project

class RenameDialogInputHandler(
  private val remotePath: JupyterRemotePath,
  private val project: Project,
) {
  /**
   * Renames the remote file to [newName] within its parent directory; failures are reported as a notification.
   */
  suspend operator fun invoke(newName: String) {
    // A path without a parent, an unresolvable name or a missing API returns silently, with no
    // notification.
    val remoteParent = remotePath.parent ?: return
    val dst: JupyterRemotePath = remoteParent.resolve(newName) ?: return
    try {
      val backendClient = remotePath.getFileContentsApi() ?: return
      backendClient.rename(remotePath, dst)
    }
    catch (t: Throwable) {
      // Any exception from the rename is shown as an error notification, not rethrown.
      JupyterNotification.notifyRfsError(
        project,
        toPresentableText(t),
        showSettings = false,
        t)
    }
  }
}

/*
 * Deletes nodes selected in a remote Jupyter tree view, after a yes/no confirmation. With several
 * nodes selected, it asks once, drops paths already covered by a selected folder, and then deletes
 * the rest one by one on a background coroutine scope. With one node selected, an authority path
 * removes its saved connection settings and any other path deletes that one remote file. Delete
 * failures are reported to the user as notifications and are not rethrown.
 */
package com.intellij.jupyter.core.jupyter.remote.providers

import com.intellij.CommonBundle
import com.intellij.execution.ExecutionBundle
import com.intellij.ide.DeleteProvider
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientException
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.JupyterFsCoroutineScope
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.launch

class JupyterRemoteDeleteProvider(
  val project: Project,
  val selected: Collection<AbstractTreeNode<*>>
) : DeleteProvider {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  override fun deleteElement(dataContext: DataContext) {
    // This project comes from the data context and is used only as the dialog parent;
    // notifications use the constructor's project.
    val project = dataContext.getData(PlatformDataKeys.PROJECT)
    if (selected.size > 1) {
      val answer = Messages
        .showYesNoDialog(project, JupyterRemoteBundle.message("Jupyter.remote.remove.multiple.files", selected.size),
                         CommonBundle.message("button.delete"), Messages.getWarningIcon())
      if (answer == Messages.OK) {
        service<JupyterFsCoroutineScope>().launch {
          // Pruning and deleting run inside the coroutine in sequence, so a folder's children are
          // never deleted separately after the folder itself.
          val pathsToDelete = getOptimizedDeleteRequest()
          for (toDelete in pathsToDelete) {
            doDeleteRemoteFile(toDelete)
          }
        }
      }
    }
    else {
      // The cast holds when canDeleteElement has passed, because that check requires every
      // selected node to be a JupyterRemoteNode.
      val remotePath = (selected.first() as JupyterRemoteNode).remotePath
      val fileName = remotePath.name
      val isDeletingAuthority = remotePath.isAuthority
      val confirmation = if (isDeletingAuthority)
        JupyterRemoteBundle.message("Jupyter.remote.remove.connection.confirmation", remotePath.authority)
      else ExecutionBundle.message("service.view.delete.confirmation", fileName)
      val answer = Messages.showYesNoDialog(project, confirmation, CommonBundle.message("button.delete"), Messages.getWarningIcon())
      if (answer == Messages.OK) {
        if (isDeletingAuthority) {
          // This removes only the stored connection configuration, not any remote files, and it
          // runs synchronously.
          doDeleteAuthority(remotePath)
        }
        else {
          service<JupyterFsCoroutineScope>().launch {
            doDeleteRemoteFile(remotePath)
          }
        }
      }
    }
  }

  /**
   * Example: selecting folder /a, file /a/b.txt and file /c.txt yields /a and /c.txt, because
   * /a/b.txt starts with "/a/".
   */
  private fun getOptimizedDeleteRequest(): Collection<JupyterRemotePath> {
    val pathsToRemove = selected.map { (it as JupyterRemoteNode).remotePath }
    val folders = selected.mapNotNull { (it as? JupyterRemoteDirectoryNode)?.remotePath }
    return pathsToRemove.filter { path ->
      folders.none { it != path && contains(it, path) }
    }
  }

  private fun contains(folder: JupyterRemotePath, path: JupyterRemotePath): Boolean {
    // The added slash keeps a sibling such as /ab from counting as inside folder /a.
    return path.fullPath.startsWith(folder.fullPath + "/")
  }

  /**
   * A root directory node may be deleted only on its own, never as part of a multi-selection, and
   * any node that is not a JupyterRemoteNode disables deletion.
   */
  override fun canDeleteElement(dataContext: DataContext) =
    !(selected.size > 1 && selected.any { (it as? JupyterRemoteDirectoryNode)?.isRootNode == true })
    && selected.all { it is JupyterRemoteNode }

  private fun doDeleteAuthority(remotePath: JupyterRemotePath) {
    val authority = remotePath.authority
    // If no settings exist for this authority, nothing is removed and nothing is reported.
    val settings = JupyterConnectionSettingsManager.getInstance().getConnectionSettingsForAuthority(authority) ?: return
    JupyterConnectionSettingsManager.getInstance().removeConfig(project, settings)
  }

  private suspend fun doDeleteRemoteFile(remotePath: JupyterRemotePath) {
    // A path that cannot be resolved is skipped silently.
    val virtualFile = JupyterRemoteFileSystem.getInstance().getOrLoadFileInfo(remotePath) ?: return
    try {
      JupyterRemoteFileSystem.getInstance().deleteAsync(virtualFile)
    }
    catch (e: JupyterRestClientException) {
      // A 400 response whose message mentions a non-empty directory gets its own message without
      // the exception; other REST errors fall through to the generic message.
      if (e.code == 400 && e.message?.contains("not empty") == true && e.message?.contains("Directory") == true) {
        JupyterNotification.notifyRfsError(project,
                            JupyterRemoteBundle.message("Jupyter.remote.cannot.delete.non.empty.file", remotePath.fullPath),
                            false, null)
      }
      else {
        JupyterNotification.notifyRfsError(project, JupyterRemoteBundle.message("Jupyter.remote.cannot.delete", remotePath.fullPath),
                            false, e)
      }
    }
    catch (e: Throwable) {
      JupyterNotification.notifyRfsError(project, JupyterRemoteBundle.message("Jupyter.remote.cannot.delete", remotePath.fullPath),
                          false, e)
    }
  }
}

/*
 * Reloads a set of remote Jupyter project-view nodes from the server in two sequential passes,
 * then posts an informational notification that all files are up to date. The first pass handles
 * every node as one progress step. The second collects editors open on remote virtual files under
 * any reloaded path and refreshes each as its own step. Per-item work is delegated to separate
 * closure classes.
 */
package com.intellij.jupyter.core.jupyter.remote

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.reportSequentialProgress

class JupyterRemoteNodeReloader(
  private val project: Project,
) : Disposable.Default {
  /**
   * The notification is reached only after both passes return; an exception from either pass skips
   * it.
   */
  suspend fun reloadNodes(nodes: Collection<JupyterRemoteNode>) {
    reloadStructure(nodes)
    reloadFiles(nodes)
    JupyterNotification.notifyRfsInfo(
      project,
      JupyterRemoteBundle.message("Jupyter.remote.reload.file.from.server.all.files.are.up.to.date")
    )
  }

  private suspend fun reloadStructure(nodes: Collection<JupyterRemoteNode>) {
    // The progress total equals the node count, so each itemStep advances one unit; an empty
    // collection reports no steps.
    reportSequentialProgress(nodes.size) { reporter ->
      for (it in nodes) {
        val title = JupyterRemoteBundle.message("Jupyter.remote.reload.file.from.server.progress.item.title", it.remotePath.fullPath)
        reporter.itemStep(title, JupyterRemoteNodeReloaderReloadStructureClosure2x1x1(it))
      }
    }
  }

  private suspend fun reloadFiles(nodes: Collection<JupyterRemoteNode>) {
    val openedRemoteFiles = FileEditorManager.getInstance(project)
      .allEditors
      .map { it.file }
      .filterIsInstance<JupyterRemoteVirtualFile>()

    // Only opened files lying under one of the reloaded paths need a refresh
    val pathsForRefresh = nodes.map { it.remotePath }
    // A reloaded path of /a would match an open file at /a or /a/b.ipynb.
    val filesToUpdate = openedRemoteFiles.filter { openedFile ->
      pathsForRefresh.any { it.isParentForOrEqual(openedFile.remotePath) }
    }

    reportSequentialProgress(filesToUpdate.size) { reporter ->
      for (it in filesToUpdate) {
        val title = JupyterRemoteBundle.message("Jupyter.remote.reload.file.from.server.progress.item.title", it.remotePath.fullPath)
        reporter.itemStep(title, JupyterRemoteNodeReloaderReloadFilesClosure2x1x1(it))
      }
    }
  }
}

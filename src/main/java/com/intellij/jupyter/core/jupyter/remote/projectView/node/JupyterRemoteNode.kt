package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRemoteNodeAsyncChildrenLoader
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes

/** A file of a remote Jupyter server in the remote file tree, shown by its name. */
open class JupyterRemoteNode(
  project: Project,
  val remotePath: JupyterRemotePath,
  val settings: ViewSettings?,
) : AbstractTreeNode<String>(project, remotePath.name) {
  /**
   * A file node never has children, so the tree never asks the loader for it.
   */
  override fun getChildren(): Collection<AbstractTreeNode<*>> = emptyList()

  override fun isAlwaysLeaf(): Boolean = true

  override fun update(presentation: PresentationData) {
    // The value is the last name of the remote path.
    presentation.presentableText = value
  }
}

/** A folder of a remote Jupyter server; its children come from the server through the children loader. */
open class JupyterRemoteDirectoryNode(
  project: Project,
  remotePath: JupyterRemotePath,
  settings: ViewSettings?,
) : JupyterRemoteNode(project, remotePath, settings) {
  /**
   * Subclasses override this to mark the server's root folder.
   */
  open val isRootNode: Boolean
    get() = false

  /**
   * A folder is never a leaf, so the tree shows an expander even before its listing has arrived.
   */
  override fun isAlwaysLeaf(): Boolean = false

  /**
   * Empty until the listing arrives; the first call starts the request.
   */
  override fun getChildren(): List<AbstractTreeNode<*>> = JupyterRemoteNodeAsyncChildrenLoader.getInstance(project).getChildren(this)
}

/** The placeholder child of a server that is not connected: navigating the server connects it. */
class JupyterRemoteNotLoadedNode private constructor(project: Project) :
  AbstractTreeNode<String>(project, JupyterRemoteBundle.message("Jupyter.remote.server.not.connected")) {
  /**
   * The placeholder never expands; connecting the server replaces it.
   */
  override fun getChildren(): Collection<AbstractTreeNode<*>> = emptyList()

  override fun isAlwaysLeaf(): Boolean = true

  override fun update(presentation: PresentationData) {
    // Gray, so it reads as a status line rather than as a file.
    presentation.addText(value, SimpleTextAttributes.GRAY_ATTRIBUTES)
  }

  companion object {
    /**
     * Only the server node's project is used.
     */
    fun forServerNode(serverNode: JupyterRemoteServerNode): JupyterRemoteNotLoadedNode = JupyterRemoteNotLoadedNode(serverNode.project)
  }
}

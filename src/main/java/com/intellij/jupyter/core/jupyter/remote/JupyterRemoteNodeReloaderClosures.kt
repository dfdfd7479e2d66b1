/*
 * Two suspendable callbacks that refresh remote Jupyter content. One relists a folder subtree in
 * the tree's children loader, and the other reloads one file in the remote file system; both
 * ignore the scope they are given.
 */
package com.intellij.jupyter.core.jupyter.remote

import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRemoteNodeAsyncChildrenLoader
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import kotlinx.coroutines.CoroutineScope

/** Lists the folders at and under [node] from the server again. */
class JupyterRemoteNodeReloaderReloadStructureClosure2x1x1(private val node: JupyterRemoteNode) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // join waits until every relisted folder has arrived, so the callback ends only once the tree
    // data is fresh.
    JupyterRemoteNodeAsyncChildrenLoader.getInstance(node.project).invalidateAndReloadPath(node.remotePath).join()
  }
}

/** Loads the opened remote [file] from its server again. */
class JupyterRemoteNodeReloaderReloadFilesClosure2x1x1(private val file: JupyterRemoteVirtualFile) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    JupyterRemoteFileSystem.getInstance().refresh(file)
  }
}

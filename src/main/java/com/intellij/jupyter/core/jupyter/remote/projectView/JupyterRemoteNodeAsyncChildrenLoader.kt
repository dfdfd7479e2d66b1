/*
 * Caches one deferred folder listing per remote path for the remote project tree. getChildren
 * answers at once from a finished listing and otherwise starts one, while loadChildren suspends
 * for it. invalidateAndReloadPath drops a subtree's listings and starts them anew. Listings run in
 * the service's scope and turn the folder model's entries into tree nodes.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/** Lists remote folders in the background and keeps each listing until its path is invalidated. */
@Service(Service.Level.PROJECT)
class JupyterRemoteNodeAsyncChildrenLoader(private val project: Project, private val scope: CoroutineScope) {
  /**
   * The node is kept with its listing so invalidation can rebuild the listing for that same node.
   */
  private class Listing(val node: JupyterRemoteDirectoryNode, val children: Deferred<List<AbstractTreeNode<*>>>)

  private val listings = ConcurrentHashMap<JupyterRemotePath, Listing>()

  /** The children of [node] when its listing has arrived; until then none, and the listing is requested. */
  @OptIn(ExperimentalCoroutinesApi::class)
  fun getChildren(node: JupyterRemoteDirectoryNode): List<AbstractTreeNode<*>> {
    val children = listingOf(node).children
    /**
     * A pending or cancelled listing yields an empty list, so the tree must ask again to see the
     * children later.
     */
    return if (children.isCompleted && !children.isCancelled) children.getCompleted() else emptyList()
  }

  /** The children of [node], waiting for its listing. */
  suspend fun loadChildren(node: JupyterRemoteDirectoryNode): List<AbstractTreeNode<*>> = listingOf(node).children.await()

  /** Drops the listings of [remotePath] and of the folders under it and requests them again; the job ends when they have arrived. */
  fun invalidateAndReloadPath(remotePath: JupyterRemotePath): Job {
    val stale = listings.values.filter { remotePath.isParentForOrEqual(it.node.remotePath) }
    // The entry is removed only if the map still holds this listing, so a listing another caller
    // put in meanwhile stays.
    stale.forEach { listings.remove(it.node.remotePath, it) }
    // New listings are requested after all removals, so each stale folder gets a fresh listing.
    val reloads = stale.map { listingOf(it.node).children }
    return scope.launch { reloads.joinAll() }
  }

  private fun listingOf(node: JupyterRemoteDirectoryNode): Listing =
    listings.computeIfAbsent(node.remotePath) { Listing(node, scope.async { list(node) }) }

  private suspend fun list(node: JupyterRemoteDirectoryNode): List<AbstractTreeNode<*>> {
    val model = try {
      JupyterRemoteFileSystem.getInstance().listFolder(node.remotePath)
    }
    catch (e: Exception) {
      JupyterNotification.notifyRfsError(project, JupyterRemoteBundle.message("Jupyter.remote.cannot.list", node.remotePath.fullPath), false, e)
      null
    } ?: return emptyList()
    return model.path("content").map { child ->
      val path = node.remotePath.resolve(child.path("name").asText())
      if (child.path("type").asText() == "directory") JupyterRemoteDirectoryNode(project, path, node.settings)
      else JupyterRemoteNode(project, path, node.settings)
    }.sortedWith(compareBy({ it !is JupyterRemoteDirectoryNode }, { it.value }))
  }

  companion object {
    fun getInstance(project: Project): JupyterRemoteNodeAsyncChildrenLoader = project.service()
  }
}

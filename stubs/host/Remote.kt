// The start's `remote [PATH]`, `remote delete PATH...` and `remote reload PATH...` commands: the remote Jupyter file
// tree as the project view shows it. A PATH is a server's authority and a path on it (host:port/folder/file). The
// servers are the configured ones the licence lets the tree show; each is connected as a double-click on it would.
package host

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.remote.JupyterRemoteNodeReloader
import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRemoteNodeAsyncChildrenLoader
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.jupyter.core.jupyter.remote.providers.JupyterRemoteDeleteProvider
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.JupyterFsCoroutineScope
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

suspend fun remote(project: Project, args: List<String>) {
  val verb = args.firstOrNull()?.takeIf { it == "delete" || it == "reload" }
  val paths = (if (verb != null) args.drop(1) else args).map {
    JupyterRemotePath(it.substringBefore('/'), it.substringAfter('/', ""))
  }
  if (verb != null && paths.isEmpty()) throw UsageException("usage: PROJECT_DIR remote [delete|reload] PATH...")
  val servers = JupyterConnectionSettingsManager.getInstance().getAll()
    .filterIsInstance<JupyterConfiguredServerConfig>().mapNotNull { it.authority }
    .map { JupyterRemoteServerNode(project, JupyterRemotePath(it, ""), null) }
  if (servers.isEmpty()) {
    println("No remote Jupyter servers")
    return
  }
  servers.forEach { it.checkAndConnect().join() }
  val nodes = paths.map { path -> findNode(project, servers, path) ?: throw UsageException("no ${path.fullPath} in the remote tree") }
  when (verb) {
    "delete" -> {
      val provider = JupyterRemoteDeleteProvider(project, nodes)
      if (!provider.canDeleteElement(DataContext { null })) throw UsageException("these nodes cannot be deleted together")
      runOnEdt { provider.deleteElement(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }) }
      service<JupyterFsCoroutineScope>().coroutineContext[Job]?.children?.toList()?.joinAll()
      val loader = JupyterRemoteNodeAsyncChildrenLoader.getInstance(project)
      nodes.mapNotNull { (it as JupyterRemoteNode).remotePath.parent }.map { loader.invalidateAndReloadPath(it) }.joinAll()
    }
    "reload" -> project.service<JupyterRemoteNodeReloader>().reloadNodes(nodes.map { it as JupyterRemoteNode })
  }
  val shown = when (verb) {
    "delete" -> nodes.mapNotNull { (it as JupyterRemoteNode).remotePath.parent }.distinct().mapNotNull { findNode(project, servers, it) }
    null -> nodes.ifEmpty { servers }
    else -> nodes
  }
  for (node in shown) printNode(project, node)
}

/** The node of [path], found by expanding the tree from its server down. */
private suspend fun findNode(project: Project, servers: List<JupyterRemoteServerNode>, path: JupyterRemotePath): AbstractTreeNode<*>? {
  var node: JupyterRemoteNode = servers.firstOrNull { it.remotePath.authority == path.authority } ?: return null
  for (name in path.jupyterPath.split('/').filter { it.isNotEmpty() }) {
    node = childrenOf(project, node).filterIsInstance<JupyterRemoteNode>().firstOrNull { it.remotePath.name == name } ?: return null
  }
  return node
}

private suspend fun childrenOf(project: Project, node: AbstractTreeNode<*>): Collection<AbstractTreeNode<*>> =
  if (node is JupyterRemoteDirectoryNode && (node !is JupyterRemoteServerNode || node.isReachable))
    JupyterRemoteNodeAsyncChildrenLoader.getInstance(project).loadChildren(node)
  else node.getChildren()

/** Prints the node's row and its children's rows, as the tree shows them expanded one level. */
private suspend fun printNode(project: Project, node: AbstractTreeNode<*>) {
  node.update()
  println(node.presentation)
  for (child in childrenOf(project, node)) {
    child.update()
    println("  ${child.presentation}${if (child.isAlwaysLeaf()) "" else "/"}")
  }
}

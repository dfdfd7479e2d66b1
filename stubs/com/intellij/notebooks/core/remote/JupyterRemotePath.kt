// Stand-in for the notebook layer's path of a file on a remote Jupyter server: the server's authority and the path on it.
package com.intellij.notebooks.core.remote

data class JupyterRemotePath(val authority: String, val path: String) {
  /** The path on the server, as its contents API takes it (no leading slash). */
  val jupyterPath: String get() = path.trim('/')
  val name: String get() = jupyterPath.substringAfterLast('/').ifEmpty { authority }
  val fullPath: String get() = "$authority/$jupyterPath"
  /** The path of the server itself (its root folder). */
  val isAuthority: Boolean get() = jupyterPath.isEmpty()
  val parent: JupyterRemotePath? get() = if (isAuthority) null else JupyterRemotePath(authority, jupyterPath.substringBeforeLast('/', ""))
  fun resolve(child: String): JupyterRemotePath = JupyterRemotePath(authority, if (isAuthority) child else "$jupyterPath/$child")
  fun isParentForOrEqual(other: JupyterRemotePath): Boolean =
    authority == other.authority && (isAuthority || other.jupyterPath == jupyterPath || other.jupyterPath.startsWith("$jupyterPath/"))
}

// Stand-in for the notebook layer's path of a file on a remote Jupyter server: the server's authority and the path on it.
package com.intellij.notebooks.core.remote

data class JupyterRemotePath(val authority: String, val path: String)

package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.notebooks.core.remote.JupyterRemotePath

/** A file on a remote Jupyter server, as the remote file tree shows it. */
interface JupyterRemoteVirtualFile {
  val remotePath: JupyterRemotePath
}

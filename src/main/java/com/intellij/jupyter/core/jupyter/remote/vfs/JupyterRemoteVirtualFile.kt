package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.notebooks.core.remote.JupyterRemotePath
import java.nio.file.Path

/** A file on a remote Jupyter server, as the remote file tree shows it. */
interface JupyterRemoteVirtualFile {
  val remotePath: JupyterRemotePath

  /** The file's path in the remote file system: the server's authority, then the path on the server. */
  val path: String get() = remotePath.fullPath

  /** Where a copy of the file's contents is kept on this machine. */
  val localFilePath: Path
    get() = Path.of(System.getProperty("java.io.tmpdir"), "jupyter-remote", remotePath.authority.replace(':', '_'), remotePath.jupyterPath)
}

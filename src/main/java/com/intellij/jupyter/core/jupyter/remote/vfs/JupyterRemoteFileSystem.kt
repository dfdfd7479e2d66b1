package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

/** The files of the remote Jupyter servers, loaded through their contents API and kept until they change. */
@Service(Service.Level.APP)
class JupyterRemoteFileSystem {
  private class RemoteFile(override val remotePath: JupyterRemotePath) : JupyterRemoteVirtualFile

  private val files = ConcurrentHashMap<JupyterRemotePath, JupyterRemoteVirtualFile>()

  /** The file or folder at [remotePath]; null when its server is not configured or has no such file. */
  suspend fun getOrLoadFileInfo(remotePath: JupyterRemotePath): JupyterRemoteVirtualFile? =
    files[remotePath] ?: remotePath.getFileContentsApi()?.getFileNode(remotePath, includeContent = false)?.let {
      files.computeIfAbsent(remotePath, ::RemoteFile)
    }

  /** Loads [file] from its server again; it is forgotten when the server no longer has it. */
  suspend fun refresh(file: JupyterRemoteVirtualFile) {
    files.remove(file.remotePath)
    getOrLoadFileInfo(file.remotePath)
  }

  /** Deletes the file or folder on its server; a folder must be empty. */
  suspend fun deleteAsync(file: JupyterRemoteVirtualFile) {
    val api = file.remotePath.getFileContentsApi() ?: return
    api.delete(file.remotePath)
    files.keys.removeIf { file.remotePath.isParentForOrEqual(it) }
  }

  companion object {
    fun getInstance(): JupyterRemoteFileSystem = service()
  }
}

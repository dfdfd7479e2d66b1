package com.intellij.jupyter.core.jupyter.remote.vfs

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.ConcurrentHashMap

/** The files of the remote Jupyter servers, loaded through their contents API and kept until they change. */
@Service(Service.Level.APP)
class JupyterRemoteFileSystem {
  private class RemoteFile(override val remotePath: JupyterRemotePath) : JupyterRemoteVirtualFile

  /**
   * Files that are already known are served from here without asking the server again.
   */
  private val files = ConcurrentHashMap<JupyterRemotePath, JupyterRemoteVirtualFile>()

  /** The file or folder at [remotePath]; null when its server is not configured or has no such file. */
  suspend fun getOrLoadFileInfo(remotePath: JupyterRemotePath): JupyterRemoteVirtualFile? =
    files[remotePath] ?: remotePath.getFileContentsApi()?.getFileNode(remotePath, includeContent = false)?.let {
      // Files are registered only when the server has them; a 404 leaves nothing behind.
      register(remotePath)
    }

  /** The model of the folder at [remotePath] with its listing, or null when its server has none; the folder becomes a known file. */
  suspend fun listFolder(remotePath: JupyterRemotePath): JsonNode? =
    remotePath.getFileContentsApi()?.getFileNode(remotePath, includeContent = true)?.also { register(remotePath) }

  /** Keeps the file at [remotePath]; the first file of an authority tells the open projects that the authority was created. */
  private fun register(remotePath: JupyterRemotePath): JupyterRemoteVirtualFile {
    // This is checked before the file is added, so "new" means the file system knew no file of
    // this authority until now.
    val isNewAuthority = files.keys.none { it.authority == remotePath.authority }
    val file = files.computeIfAbsent(remotePath, ::RemoteFile)
    if (isNewAuthority) {
      val event = JupyterVFileEvent.AuthorityCreated(remotePath.authority, file)
      // Every open project hears the event synchronously on its own message bus, on the caller's
      // thread.
      ProjectManager.getInstance().openProjects.toList().forEach { it.messageBus.syncPublisher(JupyterVFileEvent.TOPIC).invoke(event) }
    }
    return file
  }

  /** Loads [file] from its server again; it is forgotten when the server no longer has it. */
  suspend fun refresh(file: JupyterRemoteVirtualFile) {
    // Removing first makes getOrLoadFileInfo ask the server instead of answering from the cache.
    files.remove(file.remotePath)
    getOrLoadFileInfo(file.remotePath)
  }

  /** Deletes the file or folder on its server; a folder must be empty. */
  suspend fun deleteAsync(file: JupyterRemoteVirtualFile) {
    // Without a configured server nothing is deleted and the cache is left as it is.
    val api = file.remotePath.getFileContentsApi() ?: return
    api.delete(file.remotePath)
    // Runs only after the server delete succeeds. It forgets the path and every known path under
    // it.
    files.keys.removeIf { file.remotePath.isParentForOrEqual(it) }
  }

  companion object {
    fun getInstance(): JupyterRemoteFileSystem = service()
  }
}

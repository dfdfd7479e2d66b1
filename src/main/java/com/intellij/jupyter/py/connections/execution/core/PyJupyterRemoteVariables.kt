package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientException
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerUtils
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.py.debugger.JupyterDebugLibs
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * The kernel helpers on a configured server, whose kernels do not see the IDE's files: they are uploaded through the
 * server's contents API into the folder [remoteLibName], where the debugger's and the variables view's commands look.
 */
object PyJupyterRemoteVariables {
  fun remoteLibName(): String = "jupyter_helpers"

  /**
   * Uploads the helper scripts that the server lacks or has in another version: beside the notebook ([pathFromRoot] on the
   * server), or at the server's root for a notebook of the remote file tree.
   */
  suspend fun checkAndSetupRemoteLibs(project: Project, virtualFile: VirtualFile, pathFromRoot: String) {
    val server = JupyterServerUtils.getJupyterServer(project, virtualFile)?.client ?: return
    // A notebook of the remote tree uses the server root. Otherwise its folder is used:
    // "a/b/nb.ipynb" gives "a/b", and "nb.ipynb" gives "".
    val notebookFolder = if (virtualFile is JupyterRemoteVirtualFile) "" else pathFromRoot.substringBeforeLast('/', "")
    // Empty parts are dropped, so the result is "a/b/jupyter_helpers" or "jupyter_helpers", with
    // no leading slash.
    val libFolder = listOf(notebookFolder, remoteLibName()).filter { it.isNotEmpty() }.joinToString("/")
    val helperFolder = "$libFolder/${JupyterDebugLibs.JUPYTER_HELPER_DIR}"
    for (name in JupyterDebugLibs.jupyterHelperFiles) {
      val text = JupyterDebugLibs.readJupyterHelper(name)
      val onServer = try {
        // A helper that cannot be read counts as missing and is uploaded.
        server.getContents("$helperFolder/$name", true)?.path("content")?.asText()
      }
      catch (_: JupyterRestClientException) {
        null
      }
      // The same text on the server needs no upload.
      if (onServer == text) continue
      // Parent folder first, then the helper folder, before the file is saved into it.
      for (folder in listOf(libFolder, helperFolder)) server.saveContents(folder, jackson.createObjectNode().put("type", "directory"))
      server.saveContents("$helperFolder/$name", jackson.createObjectNode().put("type", "file").put("format", "text").put("content", text))
    }
  }
}

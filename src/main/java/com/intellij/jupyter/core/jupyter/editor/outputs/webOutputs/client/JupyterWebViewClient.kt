/*
 * Tracks a notebook's open comms from kernel messages. A comm_open registers the comm id with its
 * target name, and a comm_close removes it. Any other message is claimed only when its comm id is
 * already known.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.CommStorage
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.openapi.vfs.VirtualFile

/** The web front end of one notebook: it owns the comms the kernel opens for the notebook's widgets. */
class JupyterWebViewClient(val virtualFile: VirtualFile?) : JupyterKernelToFrontEndApi {
  override fun onKernelMessage(message: JupyterMessage): Boolean {
    // Without a file or a comm_id there is nothing to track, so the message is not claimed.
    val file = virtualFile ?: return false
    val storage = CommStorage.getOrInit(file)
    val content = message.messageContent
    val commId = content.get("comm_id")?.asText() ?: return false
    return when (message.header.messageType) {
      JupyterMessageType.COMM_OPEN -> { storage.register(commId, content.path("target_name").asText()); true }
      JupyterMessageType.COMM_CLOSE -> { storage.unregister(commId); true }
      else -> storage.contains(commId)
    }
  }
}

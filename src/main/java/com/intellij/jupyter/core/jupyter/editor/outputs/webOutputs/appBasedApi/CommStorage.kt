package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/** The comms (kernel-side widget models) a notebook's web outputs opened, by comm id. */
class CommStorage {
  /**
   * Comm id to target name; a second open with the same id replaces the target.
   */
  private val comms = ConcurrentHashMap<String, String>()

  fun register(commId: String, targetName: String) {
    comms[commId] = targetName
  }

  fun unregister(commId: String) {
    comms.remove(commId)
  }

  fun contains(commId: String): Boolean = comms.containsKey(commId)

  /**
   * Empties the storage but keeps it mapped to its file.
   */
  fun clear() = comms.clear()

  companion object {
    // One storage per file for the application's life; nothing here removes a file's storage.
    private val storages = ConcurrentHashMap<VirtualFile, CommStorage>()
    // computeIfAbsent is atomic, so concurrent callers for one file share one storage.
    fun getOrInit(file: VirtualFile): CommStorage = storages.computeIfAbsent(file) { CommStorage() }
    // Keyed by the backing file, so both overloads reach the same storage.
    fun getOrInit(file: com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile): CommStorage = getOrInit(file.file)
  }
}

/** Hands the kernel's comm messages to the web front end; the rest goes to the request callbacks. */
class JupyterWebFrontEndGateway(private val frontEndApi: JupyterKernelToFrontEndApi) {
  fun processMessage(message: JupyterMessage): Boolean {
    val type = message.header.messageType
    // Only comm_open, comm_msg and comm_close reach the front end; false means the message was not
    // handled here.
    if (type != JupyterMessageType.COMM_OPEN && type != JupyterMessageType.COMM_MSG && type != JupyterMessageType.COMM_CLOSE) return false
    return frontEndApi.onKernelMessage(message)
  }
}

package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

/** Sends messages to a kernel; its answers arrive through the handler given when it was made. */
interface JupyterKernelCommunicationClient {
  /**
   * Replies do not come back from send; they reach the client's handler.
   */
  fun send(message: JupyterMessage)
  fun close()
}

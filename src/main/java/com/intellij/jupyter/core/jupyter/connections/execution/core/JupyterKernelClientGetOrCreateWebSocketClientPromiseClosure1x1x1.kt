/*
 * Forwards each raw web-socket message to the kernel client given as receiver. The cast throws
 * ClassCastException for any other receiver.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

internal class JupyterKernelClientGetOrCreateWebSocketClientPromiseClosure1x1x1(private val receiver: Any?) : Function1<JupyterMessage, Unit> {
  override fun invoke(message: JupyterMessage) {
    (this.receiver as JupyterKernelClient).processWebSocketRawMessage(message)
  }
}

package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Kotlin function reference to JupyterKernelClient.processWebSocketRawMessage, bound to the given
 * receiver; the receiver must be a JupyterKernelClient or the cast in invoke fails.
 */
internal class JupyterKernelClientGetOrCreateWebSocketClientPromiseClosure1x1x1(receiver: Any?) : FunctionReferenceImpl(1, receiver, JupyterKernelClient::class.java, "processWebSocketRawMessage", "processWebSocketRawMessage(Lcom/intellij/jupyter/core/jupyter/connections/execution/message/JupyterMessage;)V", 0), Function1<JupyterMessage, Unit> {
  override fun invoke(message: JupyterMessage) {
    (this.receiver as JupyterKernelClient).processWebSocketRawMessage(message)
  }
}

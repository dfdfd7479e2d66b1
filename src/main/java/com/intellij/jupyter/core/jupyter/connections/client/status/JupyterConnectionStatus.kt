package com.intellij.jupyter.core.jupyter.connections.client.status

/** Whether the IDE has reached a Jupyter server. */
sealed interface JupyterConnectionStatus {
  /**
   * The state before any connection attempt.
   */
  object NotStarted : JupyterConnectionStatus

  object Success : JupyterConnectionStatus

  /**
   * Carries the error the attempt ended with.
   */
  class Failed(val exception: Throwable) : JupyterConnectionStatus
}

/*
 * Tracks a server run by the IDE. Its connection parameters arrive once through a deferred that
 * either completes or fails, and state changes go to the listeners in the order they were added.
 */
package com.intellij.jupyter.core.jupyter.server.common

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.concurrent.CopyOnWriteArrayList

/** A server the IDE runs: its address once it is up, and its state changes. */
open class JupyterServerExecution {
  private val listeners = CopyOnWriteArrayList<(JupyterServerState) -> Unit>()
  private val connection = CompletableDeferred<JupyterConnectionParameters>()

  val connectionDeferred: Deferred<JupyterConnectionParameters> get() = connection

  @Volatile
  var state: JupyterServerState? = null
    private set

  fun addStateListener(listener: (JupyterServerState) -> Unit) {
    listeners += listener
  }

  fun setConnected(parameters: JupyterConnectionParameters) {
    // Only the first of setConnected or setFailed takes effect; later calls leave the deferred
    // unchanged.
    connection.complete(parameters)
  }

  fun setFailed(error: Throwable) {
    connection.completeExceptionally(error)
  }

  fun changeState(newState: JupyterServerState) {
    // The state is set before the listeners run, so a listener that reads state sees the new
    // value.
    state = newState
    listeners.forEach { it(newState) }
  }
}

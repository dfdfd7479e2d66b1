package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped

/** Calls [onFinished] when the managed server of the shown notebook stops or finishes. */
class JupyterVariableViewPanelAddServerFinishedListenerClosure(private val onFinished: () -> Unit) : (JupyterServerState) -> Unit {
  override fun invoke(state: JupyterServerState) {
    // Any other state, such as a running server, does not call onFinished.
    if (state is JupyterServerStopped || state is JupyterServerFinished) onFinished()
  }
}

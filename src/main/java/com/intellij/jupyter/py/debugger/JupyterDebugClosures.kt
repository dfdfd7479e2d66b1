package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** The debug session of a cell could not start: the user is told why. */
class JupyterDebugActionActionPerformedClosure2(private val project: Project, private val e: JupyterExecutionException) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = JupyterNotification.displayAndLogError(project, e)
}

/** The kernel could not be asked to connect to the debugger: the session says so and ends. */
class JupyterDebugProcessConnectTaskClosure(private val process: JupyterDebugProcess) : suspend (Throwable) -> Unit {
  override suspend fun invoke(e: Throwable) {
    // The exception's message may be null, so its text is used instead and the report never shows
    // an empty reason.
    process.session.reportError(JupyterBundle.message("Jupyter.debugger.failed.to.connect", e.message ?: e.toString()))
    // Stops after reporting, so the session does not wait for a kernel that will not connect.
    process.stop()
  }
}

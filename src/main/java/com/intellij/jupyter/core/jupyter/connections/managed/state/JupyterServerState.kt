package com.intellij.jupyter.core.jupyter.connections.managed.state

/** The life of a server process the IDE runs. */
sealed interface JupyterServerState
object JupyterServerStarting : JupyterServerState
object JupyterServerRunning : JupyterServerState
/** Stopped on request. */
object JupyterServerStopped : JupyterServerState
/** Ended by itself, with its exit code. */
class JupyterServerFinished(val exitCode: Int?) : JupyterServerState

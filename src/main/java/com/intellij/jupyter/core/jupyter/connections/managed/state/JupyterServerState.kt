package com.intellij.jupyter.core.jupyter.connections.managed.state

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters

/** The life of a server process the IDE runs. */
sealed interface JupyterServerState
/**
 * The process is launched but not yet reachable. Connection parameters exist only from
 * JupyterServerStarted on.
 */
object JupyterServerStarting : JupyterServerState
/** Installing the server's packages into the interpreter before it starts. */
object JupyterServerPackageInstalling : JupyterServerState
/** Up and reachable with these parameters. */
class JupyterServerStarted(val connectionParameters: JupyterConnectionParameters) : JupyterServerState
/** Stopped on request. */
object JupyterServerStopped : JupyterServerState
/** Ended by itself, with its exit code. */
class JupyterServerFinished(val exitCode: Int?) : JupyterServerState

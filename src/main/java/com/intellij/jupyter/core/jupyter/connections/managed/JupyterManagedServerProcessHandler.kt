package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.execution.process.KillableProcessHandler

/** The process of a Jupyter server that the IDE started itself (a managed server). */
class JupyterManagedServerProcessHandler(process: Process, commandLine: String) : KillableProcessHandler(process, commandLine)

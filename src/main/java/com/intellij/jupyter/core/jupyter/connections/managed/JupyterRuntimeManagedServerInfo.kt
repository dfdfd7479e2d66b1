package com.intellij.jupyter.core.jupyter.connections.managed

import org.jetbrains.annotations.Nls

/** A managed server as it runs: the id of the server config it was started from and the name its tab shows. */
data class JupyterRuntimeManagedServerInfo(val configId: String, @Nls val displayName: String)

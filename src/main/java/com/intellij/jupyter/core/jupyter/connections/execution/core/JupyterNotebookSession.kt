package com.intellij.jupyter.core.jupyter.connections.execution.core

/** The id of a server session (REST /api/sessions), also the session of the kernel messages sent in it. */
data class JupyterNotebookSessionId(val id: String) {
  override fun toString(): String = id
}

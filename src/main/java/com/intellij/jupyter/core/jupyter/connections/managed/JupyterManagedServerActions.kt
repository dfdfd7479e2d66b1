package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.jupyter.core.jupyter.connections.action.getJupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.action.getNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.actionSystem.AnActionEvent

/** The managed server the action's notebook runs on; null when it runs elsewhere or not at all. */
fun AnActionEvent.getJupyterManagedServerExecution(): JupyterServerExecution? =
  (getJupyterNotebookRuntimeSettings() as? ManagedJupyterServerNotebookSessionSettings)?.server

/** The kernel of the action's notebook session; null without a session. */
fun AnActionEvent.getCurrentKernel(): JupyterKernelSpec? = getNotebookSession()?.kernelSpec

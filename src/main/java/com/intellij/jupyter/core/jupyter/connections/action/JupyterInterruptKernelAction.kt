/*
 * Action that interrupts the running execution of the current notebook. It is enabled and visible
 * only while the execution queue for that project and notebook file reports it is running, and
 * this check runs on a background thread. Performing the action records a usage event and then
 * asks the project's interrupt service to interrupt the notebook file.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionInterruptService
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

open class JupyterInterruptKernelAction : AnAction(), DumbAware {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(isEnabled(e))
  }

  private fun isEnabled(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    val notebookFile = e.getNotebookFile() ?: return false
    val queue = JupyterExecutionQueueStore.getQueue(project, notebookFile)
    return queue.isRunning()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val notebookFile = e.getNotebookFile() ?: return
    // The usage event is recorded before the interrupt request is made.
    JupyterFeaturesCollector.onInterruptKernel()
    JupyterExecutionInterruptService.getInstance(project).interruptExecution(notebookFile)
  }
}

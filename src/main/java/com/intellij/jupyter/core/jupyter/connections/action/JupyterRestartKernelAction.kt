/*
 * Action that restarts the kernel behind a Jupyter editor. It clears the executing flag on every
 * cell, synchronously notifies restart listeners on the application message bus, and then hands
 * the restart itself to a background closure along with the project, event, editor and file. It is
 * enabled and visible when the event carries a kernel state or a remote session is being restored.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.editor.JupyterRestoreRemoteSessionWatch
import com.intellij.jupyter.core.jupyter.actions.JupyterEditorActionBase
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager

class JupyterRestartKernelAction : JupyterEditorActionBase() {

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.dataContext.getJupyterEditor() ?: return
    val project = editor.project ?: return
    val jupyterVirtualFile = editor.getNotebookFileOrNull() ?: return

    // The flags are cleared before listeners are notified, so no cell still appears to be
    // executing when they run.
    for (cell in jupyterVirtualFile.notebook.computeCells()) {
      cell.executing = false
    }

    ApplicationManager.getApplication().messageBus.syncPublisher(JupyterRestartKernelListener.TOPIC).inActionPerformed(jupyterVirtualFile)
    launchBackground(JupyterRestartKernelActionActionPerformedClosure2(project, e, editor, jupyterVirtualFile))
  }

  override fun createActionUpdater() = super.createActionUpdater()
    .derive {
      addEnabledAndVisibleProvider { _, e ->
        e.getKernelState() != null || JupyterRestoreRemoteSessionWatch.getSessionRestoring(e)
      }
    }
}

/*
 * Opens the Jupyter server settings on the server config that applies to the current file, and
 * does nothing when the event has no project.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.py.connections.JupyterConnectionSettings
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction

/** Opens the Jupyter servers settings with the server of the current notebook selected. */
class OpenJupyterSettingsAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
    // The file may be null when the action's context carries none; it is passed on unchanged and
    // only the resolved config's id goes to open.
    JupyterConnectionSettings.open(project, JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, project).id)
  }
}

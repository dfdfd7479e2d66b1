/*
 * An action that opens the settings dialog at the Jupyter general settings page, for the event's
 * project.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.settings.ui.JupyterGeneralSettingsConfigurable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction

/** Opens the Jupyter settings page. */
open class JupyterOpenSettingsAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // The page is found by its configurable class, not by an id.
    ShowSettingsUtil.getInstance().showSettingsDialog(e.project, JupyterGeneralSettingsConfigurable::class.java)
  }
}

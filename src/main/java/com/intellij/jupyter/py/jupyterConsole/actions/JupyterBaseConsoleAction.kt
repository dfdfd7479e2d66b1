package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

/** An action of a notebook's console, working with the consoles that [JupyterConsoleService] holds. */
abstract class JupyterBaseConsoleAction : DumbAwareAction() {
  /**
   * An application-level service, so the same one for every project.
   */
  fun getService(): JupyterConsoleService = service<JupyterConsoleService>()

  /**
   * Updates run on the EDT, where the consoles' Swing components can be read.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

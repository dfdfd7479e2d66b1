/*
 * The base for notebook editor actions. It hands each update to a JupyterActonUpdater, runs that
 * update on a background thread, and lets subclasses choose the updater.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** An action on a notebook editor; whether it is available comes from its [JupyterActonUpdater]. */
abstract class JupyterEditorActionBase : DumbAwareAction(), JupyterEditorAction {
  /**
   * Built on the first update rather than during construction, so an overriding
   * createActionUpdater can use the subclass's own fields; it runs once per action instance.
   */
  private val actionUpdater: JupyterActonUpdater by lazy { createActionUpdater() }

  protected open fun createActionUpdater(): JupyterActonUpdater = jupyterActionUpdater

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) = actionUpdater.update(this, e)
}

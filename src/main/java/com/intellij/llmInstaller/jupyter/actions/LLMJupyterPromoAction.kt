/*
 * Notebook editor action that is visible and enabled only while LLMJupyterPromotionUtils reports
 * the promotion as enabled, evaluating that on a background update thread, and that opens the
 * promotion when invoked, which then hides it for later updates outside DataSpell.
 */
package com.intellij.llmInstaller.jupyter.actions

import com.intellij.llmInstaller.jupyter.LLMJupyterPromotionUtils
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

open class LLMJupyterPromoAction : DumbAwareAction(), JupyterEditorAction {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = LLMJupyterPromotionUtils.checkIsPromotionEnabled(e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    LLMJupyterPromotionUtils.openPromotionIfNecessary(e)
  }
}

/*
 * Toolbar toggle whose checked state is the tabs' hideCanceled flag. Setting it writes the flag,
 * then refilters the shared filtering model so the list reflects the new choice.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import javax.swing.Icon

internal class MLCompletionsLogTabsComponentClosure1x1x1x1(
  private val tabs: MLCompletionsLogTabs,
  text: String, icon: Icon,
) : ToggleAction(text, null, icon) {

  override fun isSelected(e: AnActionEvent): Boolean {
    return tabs.hideCanceled
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    tabs.hideCanceled = state
    // The refilter comes after the flag is written so that filtering reads the new value.
    tabs.filteringModel.refilter()
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

}

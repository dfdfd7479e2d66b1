/*
 * Toolbar toggle bound to the tabs' diagnosticsOnHidden holder. The checked state is read from and
 * written straight to it, with no refilter, unlike the hide-canceled toggle.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import javax.swing.Icon

internal class MLCompletionsLogTabsComponentClosure1x1x1x2(
  private val tabs: MLCompletionsLogTabs,
  text: String, icon: Icon,
) : ToggleAction(text, null, icon) {

  override fun isSelected(e: AnActionEvent): Boolean {
    return tabs.diagnosticsOnHidden.get()
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // Only the stored value changes, and code reading the holder sees it on its next read.
    tabs.diagnosticsOnHidden.set(state)
  }

  /**
   * Action updates, including isSelected, run on the event dispatch thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

}

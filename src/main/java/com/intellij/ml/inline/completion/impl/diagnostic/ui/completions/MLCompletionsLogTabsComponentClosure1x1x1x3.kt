/*
 * Toolbar action that stays available during indexing and clears the log by removing and disposing
 * every tab held by the tabs object.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.Icon

internal class MLCompletionsLogTabsComponentClosure1x1x1x3(private val tabs: MLCompletionsLogTabs, text: String, icon: Icon) :
  DumbAwareAction(text, null, icon) {
  override fun actionPerformed(e: AnActionEvent) {
    tabs.removeAndDisposeAllTabs()
    templatePresentation.selectedIcon
  }
}

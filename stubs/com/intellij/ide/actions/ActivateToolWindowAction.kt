// Stand-in for the IDE's action that opens a tool window by its id.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.ToolWindowManager

open class ActivateToolWindowAction(val toolWindowId: String) : DumbAwareAction(toolWindowId) {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    ToolWindowManager.getInstance(project).getToolWindow(toolWindowId)?.activate(null)
  }
}

/*
 * Creates the variables tool window with a single untitled tab holding a JupyterVariableViewPanel.
 * DumbAware lets this run while indexing is in progress.
 */
package com.intellij.jupyter.py.variables

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/** The variables tool window: one tab with the variables of the selected notebook. */
class JupyterVariablesToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val panel = JupyterVariableViewPanel(project)
    // Ties the panel's disposal to the tool window, so the panel is disposed together with it.
    Disposer.register(toolWindow.disposable, panel)
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(panel, "", false))
  }
}

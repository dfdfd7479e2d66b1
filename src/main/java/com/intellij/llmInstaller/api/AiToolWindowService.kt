/*
 * Finds the project's tool window by a fixed id and activates it; nothing happens when that tool
 * window is not registered.
 */
package com.intellij.llmInstaller.api

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

/**
 * Opens the AI Assistant tool window.
 */
@Service(Service.Level.APP)
class AiToolWindowService {
  fun activateToolWindow(project: Project) {
    ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.activate(null)
  }

  companion object {
    const val TOOL_WINDOW_ID: String = "AIAssistant"
  }
}

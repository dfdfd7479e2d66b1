package com.intellij.llmInstaller

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import javax.swing.JComponent

/**
 * The content of the AI Assistant tool window that the installed AI plug-in gives; without one the installer shows.
 */
interface AIAssistantContentExtension {
  fun getContent(project: Project, toolWindow: ToolWindowEx): JComponent

  companion object {
    /**
     * Implementations register under this extension point name, which must match their
     * declaration.
     */
    val EP_NAME: ExtensionPointName<AIAssistantContentExtension> =
      ExtensionPointName.create("com.intellij.llmInstaller.aiAssistantContentExtension")
  }
}

/*
 * Action that activates the tool window with id AIAssistant, using the name and tool window logo
 * from LLMInstallerAIAssistantBranding.
 */
package com.intellij.llmInstaller

import com.intellij.ide.actions.ActivateToolWindowAction
import com.intellij.openapi.actionSystem.AnActionEvent

@Suppress("unused")
internal class ActivateAIAssistantToolWindowAction :
  ActivateToolWindowAction("AIAssistant") {
  init {
    with(templatePresentation) {
      setIconSupplier {
        LLMInstallerAIAssistantBranding.LogoToolWindow
      }
      text = LLMInstallerAIAssistantBranding.Name
    }
  }

  override fun update(e: AnActionEvent) {
    super.update(e)

    // Enabled and visible only when the event has a project that is not disposed; the text is
    // reset on every update.
    val projectIsNotNull = getEventProject(e)?.takeIf { !it.isDisposed } != null
    e.presentation.apply {
      text = LLMInstallerAIAssistantBranding.Name
      setEnabledAndVisible(projectIsNotNull)
    }
  }
}

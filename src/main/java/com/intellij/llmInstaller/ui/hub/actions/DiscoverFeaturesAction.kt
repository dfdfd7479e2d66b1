/*
 * Action that, when a wizard panel exists for the project, logs the click, shows the welcome
 * feature descriptor and activates the AI tool window. It is disabled, but still visible, when no
 * panel is found.
 */
package com.intellij.llmInstaller.ui.hub.actions

import com.intellij.llmInstaller.api.AiToolWindowService
import com.intellij.llmInstaller.ui.LLMInstallerUIUtil
import com.intellij.llmInstaller.ui.hub.statistics.AIHubInstallerLogger
import com.intellij.llmInstaller.ui.wizard.LLMInstallerWizardPanel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal class DiscoverFeaturesAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Logging and tool-window activation happen only when the panel is found. The descriptor is
    // shown before the window is brought up.
    getLLMInstallerWizardPanel(e)?.let {
      AIHubInstallerLogger.logHubInstallerActionClicked(project, AIHubInstallerLogger.ActionName.DISCOVER_FEATURES)
      it.showWelcomeFeatureDescriptor()
      service<AiToolWindowService>().activateToolWindow(project)
    }
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = getLLMInstallerWizardPanel(e) != null
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  /**
   * Returns null when the event has no project or the project has no wizard panel.
   */
  private fun getLLMInstallerWizardPanel(event: AnActionEvent): LLMInstallerWizardPanel? {
    val project = event.project ?: return null
    return LLMInstallerUIUtil.getLLMInstallerWizardPanel(project)
  }
}

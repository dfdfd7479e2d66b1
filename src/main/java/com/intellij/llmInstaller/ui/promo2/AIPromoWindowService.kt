package com.intellij.llmInstaller.ui.promo2

import com.intellij.llmInstaller.api.AiToolWindowService
import com.intellij.llmInstaller.ui.LLMInstallerUIUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * What the promo window's button starts: the AI Assistant tool window opens and its installer installs the AI plug-in.
 */
@Service(Service.Level.PROJECT)
class AIPromoWindowService(private val project: Project) {
  fun onLetsGoButtonClicked() {
    // The tool window opens first; when no wizard panel is found, nothing is installed.
    service<AiToolWindowService>().activateToolWindow(project)
    LLMInstallerUIUtil.getLLMInstallerWizardPanel(project)?.install()
  }

  companion object {
    fun getInstance(project: Project): AIPromoWindowService = project.service()
  }
}

/*
 * Builds a popup state saying the AI assistant is incompatible, with a default button that closes
 * the popup and opens plugin settings for the LLM plugin ID. Building the panel also assigns the
 * update button, which gets the initial focus.
 */
package com.intellij.llmInstaller.ui.hub.states

import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.popup.WizardPopup
import javax.swing.JButton
import javax.swing.JComponent
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class AIHubIncompatibleAssistant(project: Project, popup: WizardPopup) : AIHubBase() {
  private lateinit var updateButton: JButton

  private val content = panel {
    titleWithIcon()

    row { text(LLMInstallerBundle.message("ai.hub.incompatible.assistant.message")) }

    row {
      updateButton = hubDefaultButton(LLMInstallerBundle.message("ai.hub.incompatible.assistant.update")) {
        // The popup is disposed before plugin settings open, so the two are not left open
        // together.
        Disposer.dispose(popup)
        PluginManagerConfigurable.showPluginConfigurable(project, listOf(AiPluginCoreConstants.LLM_PLUGIN_ID))
      }.component
    }.bottomGap(BottomGap.SMALL)
  }

  override fun getContent(): JComponent = content

  override fun getPreferableFocusComponent(): JComponent = updateButton

  /**
   * This runs after content is built, because Kotlin runs initializers and init blocks in
   * declaration order.
   */
  init {
    setupContentUI()
  }
}

package com.intellij.llmInstaller.ui.hub.states

import com.intellij.llmInstaller.LLMInstallerAIAssistantBranding
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.JBFont
import javax.swing.JButton
import javax.swing.JComponent

/**
 * A state panel of the AI hub popup: its content and the component that takes the focus.
 */
abstract class AIHubBase {
  abstract fun getContent(): JComponent

  abstract fun getPreferableFocusComponent(): JComponent

  /** Makes the content transparent, as it sits on the popup's background. */
  protected fun setupContentUI() {
    getContent().isOpaque = false
  }

  /**
   * A row with the tool-window logo and the branding's name in a bold h3 font.
   */
  protected fun Panel.titleWithIcon() {
    row {
      icon(LLMInstallerAIAssistantBranding.LogoToolWindow)
      label(LLMInstallerAIAssistantBranding.Name).applyToComponent { font = JBFont.h3().asBold() }
    }
  }

  /**
   * Only the look changes: the client property styles the button as a default button, and Enter is
   * not bound to it here.
   */
  protected fun Row.hubDefaultButton(text: String, action: () -> Unit): Cell<JButton> =
    button(text) { action() }.applyToComponent { putClientProperty("JButton.buttonType", "default") }
}

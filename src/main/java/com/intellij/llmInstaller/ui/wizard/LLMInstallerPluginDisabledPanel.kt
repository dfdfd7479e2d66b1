/*
 * Shows a panel for when the AI Assistant plugin is disabled, with a branded comment as its
 * content and a centered button that tries to enable the plugin. A restart note is placed under
 * the button only when the plugin cannot be loaded or unloaded without a restart.
 */
package com.intellij.llmInstaller.ui.wizard

import com.intellij.ide.IdeBundle
import com.intellij.llmInstaller.LLMInstallerAIAssistantBranding
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.canLoadUnloadWithoutRestart
import com.intellij.llmInstaller.enableLLMPlugin
import com.intellij.llmInstaller.ui.AIAssistantDisabledBasePanel
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.RestartDialogImpl
import javax.swing.JComponent

class LLMInstallerPluginDisabledPanel(project: Project) : AIAssistantDisabledBasePanel(project) {

  override fun Panel.createContent() {
    row {
      comment(LLMInstallerBundle.message("panel.disabled.comment", LLMInstallerAIAssistantBranding.Name))
        .align(AlignX.FILL)
    }
  }

  override fun createButtonsContent(): JComponent =
    panel {
      row {
        button(LLMInstallerBundle.message("panel.disabled.enable.plugin")) {
          // A false result from enableLLMPlugin is treated as needing an IDE restart, so the
          // restart-required dialog is shown.
          if (!enableLLMPlugin()) {
            RestartDialogImpl.showRestartRequired()
          }
        }.align(AlignX.CENTER)
      }
      // This row is always added; it stays empty when loading without a restart is possible.
      row {
        if (!canLoadUnloadWithoutRestart()) {
          comment(IdeBundle.message("ide.restart.required.comment")).align(AlignX.CENTER)
        }
      }
    }
}

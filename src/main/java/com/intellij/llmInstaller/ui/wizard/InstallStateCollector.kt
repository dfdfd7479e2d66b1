/*
 * Collects AI availability states from a flow and mirrors each one in the installer wizard. The
 * install comment text is updated on every emission, and the Ref is read each time, so whatever
 * pane it holds then gets the text. The two organization-disabled rows and the install button row
 * change visibility only while the panel state is BEGIN.
 */
package com.intellij.llmInstaller.ui.wizard

import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.ui.dsl.builder.Row
import javax.swing.JEditorPane
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class InstallStateCollector(
  private val installComment: Ref.ObjectRef<JEditorPane>,
  private val panel: LLMInstallerWizardPanel,
  private val organizationDisabledAiRow: Row,
  private val organizationDisabledViaServicesAiRow: Row,
  private val installButtonRow: Row
) : FlowCollector<LLMInstallerWizardPanel.AiAvailabilityState> {

  @Suppress("HardCodedStringLiteral")
  override suspend fun emit(value: LLMInstallerWizardPanel.AiAvailabilityState) {
    val text = when (value) {
      LLMInstallerWizardPanel.AiAvailabilityState.VALIDATING -> LLMInstallerBundle.message("panel.activate.free.trial.checking.access")
      LLMInstallerWizardPanel.AiAvailabilityState.AIE_ENABLED,
      LLMInstallerWizardPanel.AiAvailabilityState.AVAILABLE,
      LLMInstallerWizardPanel.AiAvailabilityState.COMMUNITY -> LLMInstallerBundle.message("panel.activate.30.day.free.trial.available")

      // A null text clears the comment for the two states in which AI cannot be used.
      LLMInstallerWizardPanel.AiAvailabilityState.UNAVAILABLE,
      LLMInstallerWizardPanel.AiAvailabilityState.AIE_DISABLED -> null
    }
    installComment.element.text = text
    // In any state other than BEGIN, the rows keep their current visibility and only the comment
    // changes.
    if (panel.state.value != LLMInstallerWizardPanel.State.BEGIN) {
      return
    }

    organizationDisabledAiRow.visible(value == LLMInstallerWizardPanel.AiAvailabilityState.UNAVAILABLE)
    organizationDisabledViaServicesAiRow.visible(value == LLMInstallerWizardPanel.AiAvailabilityState.AIE_DISABLED)
    installButtonRow.visible(!panel.isAiDisabled(value))
  }
}

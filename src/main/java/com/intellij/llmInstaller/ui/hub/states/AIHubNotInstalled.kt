/*
 * Builds the popup state shown when AI is not installed: an enable button, a description, a terms
 * note and an embedded action group component. Two description variants are built up front, and
 * updateDescription shows exactly one, depending on whether AI activation is available. The
 * current value is applied during construction. After that, a coroutine started once the action
 * group component is shown keeps collecting the manager's flow. The enable button closes the popup
 * and runs enableAction.
 */
package com.intellij.llmInstaller.ui.hub.states

import com.intellij.llmInstaller.AiAutoEnableManager
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.ui.enableWhileShowingIf
import com.intellij.llmInstaller.ui.hub.AIHubNotInstalledManager
import com.intellij.llmInstaller.ui.promo2.isJunieAvailable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RowsRange
import com.intellij.ui.dsl.builder.VerticalComponentGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.popup.WizardPopup
import com.intellij.util.ui.launchOnShow
import javax.swing.JButton
import javax.swing.JComponent
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class AIHubNotInstalled(
  project: Project,
  internal val popup: WizardPopup,
  private val enableAction: Runnable,
  private val actionGroupContent: JComponent,
) : AIHubBase() {

  /**
   * These are assigned while content is built, so they are set before the init block runs.
   */
  private lateinit var enableButton: JButton
  private lateinit var freeAvailableDescription: RowsRange
  private lateinit var commonDescription: RowsRange

  private val content = panel {
    titleWithIcon()

    // enable button
    val buttonText = LLMInstallerBundle.message("ai.hub.enable.button")
    row {
      // The predicate disables the button while the auto-enable state is InProgress.
      enableButton = hubDefaultButton(buttonText) {
        Disposer.dispose(popup)
        enableAction.run()
      }
        .enableWhileShowingIf("AiHub.enable.button", AiAutoEnableManager.getInstance(project).autoEnableState) { it != AiAutoEnableManager.AutoEnableState.InProgress }
        .component
    }.bottomGap(BottomGap.SMALL)

    // description
    if (isJunieAvailable()) {
      // The Junie check picks the text set, and the free or no-free choice between the two ranges
      // is made later.
      freeAvailableDescription = singleDescription(LLMInstallerBundle.message("ai.hub.not.installed.free.and.junie.description"))
      commonDescription = singleDescription(LLMInstallerBundle.message("ai.hub.not.installed.no.free.and.junie.description"))
    }
    else {
      freeAvailableDescription = singleDescription(LLMInstallerBundle.message("ai.hub.not.installed.free.and.no.junie.description"))
      commonDescription = singleDescription(LLMInstallerBundle.message("ai.hub.not.installed.no.free.and.no.junie.description"))
    }

    // terms of services
    row {
      // The button text is passed in so the terms note names the same label as the enable button.
      comment(LLMInstallerBundle.message("ai.hub.not.installed.tos.comment", buttonText, "https://legal.example/docs/terms/ai-service/"))
    }

    separator()

    // actions
    row {
      with(actionGroupContent) {
        // The embedded component spans the full width and has no DSL vertical gap.
        cell(this).align(AlignX.FILL).applyToComponent {
          putClientProperty(DslComponentProperty.VERTICAL_COMPONENT_GAP, VerticalComponentGap.NONE)
        }
      }
    }
  }

  override fun getContent(): JComponent = content

  override fun getPreferableFocusComponent(): JComponent {
    return enableButton
  }

  init {
    setupContentUI()
    // The manager refresh is requested before listenDescription reads its current value.
    AIHubNotInstalledManager.getInstance().update()
    listenDescription()
  }

  private fun listenDescription() {
    updateDescription(AIHubNotInstalledManager.getInstance().aifActivationAvailable.value)
    with(actionGroupContent) {
      launchOnShow("AIHubNotInstalled.description") {
        AIHubNotInstalledManager.getInstance().aifActivationAvailable
          .collect { updateDescription(it) }
      }
    }
  }

  /**
   * For example, true shows the free-availability text and hides the common one, and false does
   * the reverse.
   */
  internal fun updateDescription(aifActivationAvailable: Boolean) {
    freeAvailableDescription.visible(aifActivationAvailable)
    commonDescription.visible(!aifActivationAvailable)
  }

  private fun Panel.singleDescription(description: String): RowsRange {
    // A description such as "A<br>B" becomes two rows, one per line, and each row gets its own
    // small gaps.
    val lines = description.split("<br>")
    return rowsRange {
      lines.forEach { line ->
        row { text(line).customize(UnscaledGaps(2, 6, 2)) }
      }
    }
  }
}

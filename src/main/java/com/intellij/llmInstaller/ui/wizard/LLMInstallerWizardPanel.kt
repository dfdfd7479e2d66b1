/*
 * Shows the AI Assistant tool window as an activation panel with an install button. Two state
 * flows drive it: availability, which sets which comment rows and buttons appear, and state, which
 * runs from BEGIN through INSTALLING to END. Both are collected on the EDT by coroutines started
 * in init. install() starts the installation task with a progress indicator, and a third collector
 * passes that indicator's percent to the panel.
 */
package com.intellij.llmInstaller.ui.wizard

import com.intellij.llmInstaller.LLMInstallerAIAssistantBranding
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.aILicenseState
import com.intellij.llmInstaller.ui.AIAssistantBasePanel
import com.intellij.llmInstaller.ui.AiaActivationPlaceholderPanel
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.PlatformUtils
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JProgressBar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The AI Assistant tool window while the AI plug-in is not installed: the activation panel with an install button, the
 * download progress, and what the licence allows.
 */
class LLMInstallerWizardPanel(project: Project) : AIAssistantBasePanel(project) {
  /**
   * install() moves BEGIN to INSTALLING; when the state collector sees END, it swaps the buttons
   * for the installed message.
   */
  enum class State { BEGIN, INSTALLING, END }

  /**
   * calculateAvailability yields only UNAVAILABLE, COMMUNITY or AVAILABLE, and isAiDisabled treats
   * UNAVAILABLE and AIE_DISABLED as disabled.
   */
  enum class AiAvailabilityState { VALIDATING, AVAILABLE, COMMUNITY, AIE_ENABLED, AIE_DISABLED, UNAVAILABLE }

  /**
   * Mirrors the installation task's progress into the panel: the fraction into [progress], the text into [progressState].
   */
  inner class MyProgressIndicator : ProgressIndicatorBase() {
    /**
     * Progress as a whole percent from 0 to 100, matching the bar's range.
     */
    val progress: MutableStateFlow<Int> = MutableStateFlow(0)

    /**
     * Computed from the percent, so precision is one percent: after setFraction(0.456) this
     * returns 0.45.
     */
    override fun getFraction(): Double = progress.value / 100.0

    override fun setFraction(fraction: Double) {
      // The base indicator records the exact fraction too, before the percent is truncated.
      super.setFraction(fraction)
      progress.value = (fraction * 100).toInt()
    }
  }

  val state: MutableStateFlow<State> = MutableStateFlow(State.BEGIN)
  val availability: MutableStateFlow<AiAvailabilityState> = MutableStateFlow(AiAvailabilityState.VALIDATING)
  val progressState: JLabel = JLabel()
  val progressBar: JProgressBar = JProgressBar(0, 100)

  /**
   * EDT dispatcher so collectors update Swing components on the UI thread; SupervisorJob keeps one
   * failing collector from cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
  /**
   * The welcome panel's install action calls install(), so it goes through the same single-start
   * guard as the button.
   */
  private val activationPanel = AiaActivationPlaceholderPanel(project) { welcomePanel ->
    welcomePanel.onInstallPlugin.set(Runnable { install() })
  }

  init {
    // Holds the comment pane created inside the DSL lambda so the availability collector can reach
    // it later.
    val installComment = Ref.ObjectRef<JEditorPane>()
    // These rows are assigned while the panel below is built and must be set before the collectors
    // launch, which read them.
    lateinit var organizationDisabledAiRow: com.intellij.ui.dsl.builder.Row
    lateinit var organizationDisabledViaServicesAiRow: com.intellij.ui.dsl.builder.Row
    lateinit var installButtonRow: com.intellij.ui.dsl.builder.Row
    activationPanel.buttonsPlaceholder.component = panel {
      installButtonRow = row {
        button(LLMInstallerBundle.message("panel.wizard.install.button", LLMInstallerAIAssistantBranding.Name)) { install() }.align(AlignX.FILL)
      }
      // Its text is filled in later through installComment.
      row { installComment.element = comment("").component }
      // Both organisation rows start hidden and are handed to the availability collector.
      organizationDisabledAiRow = row { comment(LLMInstallerBundle.message("panel.wizard.organization.disabled")) }.visible(false)
      organizationDisabledViaServicesAiRow = row { comment(LLMInstallerBundle.message("panel.wizard.organization.disabled.services")) }.visible(false)
    }
    activationPanel.topPlaceholder.component = panel {
      row { cell(progressState) }
      row { cell(progressBar).align(AlignX.FILL) }
    }.also { it.isVisible = false }
    add(activationPanel, BorderLayout.CENTER)

    // Non-null because it was assigned just above.
    val progressPanel = activationPanel.topPlaceholder.component!!
    scope.launch { availability.collect(InstallStateCollector(installComment, this@LLMInstallerWizardPanel, organizationDisabledAiRow,
                                                              organizationDisabledViaServicesAiRow, installButtonRow)) }
    scope.launch {
      state.collect { value ->
        progressPanel.isVisible = value == State.INSTALLING
        // Reads the current availability when the state changes, so a later availability change
        // alone does not re-run this line.
        installButtonRow.visible(value == State.BEGIN && !isAiDisabled(availability.value))
        if (value == State.END) {
          // Replaces the whole buttons area, including the install button and the comment rows.
          activationPanel.buttonsPlaceholder.component = panel {
            row { text(LLMInstallerBundle.message("panel.wizard.installed", LLMInstallerAIAssistantBranding.Name)) }
          }
        }
      }
    }
    // Set after the collectors are launched; a StateFlow gives each new collector its latest
    // value, so they may never see VALIDATING.
    availability.value = calculateAvailability()
  }

  /**
   * First match wins: a licence forbidding AI beats community edition; an unknown (null) licence
   * state goes on to the edition check.
   */
  private fun calculateAvailability(): AiAvailabilityState = when {
    aILicenseState.value?.aiAvailable == false -> AiAvailabilityState.UNAVAILABLE
    PlatformUtils.isCommunityEdition() -> AiAvailabilityState.COMMUNITY
    else -> AiAvailabilityState.AVAILABLE
  }

  fun isAiDisabled(value: AiAvailabilityState): Boolean =
    value == AiAvailabilityState.UNAVAILABLE || value == AiAvailabilityState.AIE_DISABLED

  /** Starts the download and installation of the AI plug-in; a second click while it runs does nothing. */
  fun install() {
    // Only BEGIN may start an installation, so a second click during INSTALLING or after END
    // returns here.
    if (state.value != State.BEGIN) return
    // Set before the task starts so a re-entrant call returns at the guard above.
    state.value = State.INSTALLING
    progressState.text = LLMInstallerBundle.message("panel.wizard.downloading")
    val indicator = MyProgressIndicator()
    // Each install gets a fresh indicator and a new collector for its progress.
    scope.launch { indicator.progress.collect(ProgressValueCollector(this@LLMInstallerWizardPanel)) }
    // The task receives this panel and the indicator, so it can report progress and move the state
    // on.
    ProgressManager.getInstance().run(LLMStartTask(this, indicator, project,
                                                   LLMInstallerBundle.message("panel.wizard.task.title", LLMInstallerAIAssistantBranding.Name)))
  }

  fun showWelcomeFeatureDescriptor() {
    activationPanel.showWelcomeFeatureDescriptor()
  }

  /**
   * No component is named for the default focus.
   */
  override fun getDefaultComponent(): JComponent? = null
}

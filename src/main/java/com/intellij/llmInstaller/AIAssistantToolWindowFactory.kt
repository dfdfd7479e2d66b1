/*
 * Builds the AIAssistant tool window content and keeps, in PropertiesComponent, which kind of
 * content was last shown. Constructing the factory computes that state from the stored value,
 * whether a content extension is registered and isLLMPluginDisabled, and writes it back.
 * initContent runs when the content is created and again whenever AIAssistantContentExtension
 * registrations change. A listener on shown tool windows turns a stored hidden installer state
 * into a visible one.
 */
package com.intellij.llmInstaller

import com.intellij.ide.util.PropertiesComponent
import com.intellij.llmInstaller.ui.wizard.LLMInstallerPluginDisabledPanel
import com.intellij.llmInstaller.ui.wizard.LLMInstallerWizardPanel
import com.intellij.openapi.application.migrations.isAIDisabledBeforeMigrated
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentFactory
import javax.swing.JComponent

/**
 * Key for the stored LastToolWindowState name; it stays absent until a state is first saved.
 */
private const val LLM_INSTALLER_LAST_TOOLWINDOW_STATE = "llm.installer.last.toolwindow.state"

private const val LLM_INSTALLER_ACTIVATE_TOOLWINDOW = "llm.installer.activate.toolwindow"

private const val LLM_INSTALLER_ACTIVATE_TOOLWINDOW_DELAYED = "llm.installer.activate.toolwindow.delayed"

internal class AIAssistantToolWindowFactory : ToolWindowFactory, DumbAware {
  /**
   * Stored by constant name, so renaming a constant makes older stored values fail valueOf and
   * read back as null.
   */
  private enum class LastToolWindowState {
    LLM_INSTALLER,

    LLM_INSTALLER_AIA_DISABLED,

    LLM_INSTALLER_HIDDEN,

    AI_ASSISTANT
  }

  private val firstRun = PropertiesComponent.getInstance().getValue(LLM_INSTALLER_LAST_TOOLWINDOW_STATE) == null
  /**
   * Computed and persisted while the factory is constructed, before any content is created.
   */
  private val lastToolWindowState = calculateAndUpdateLastToolWindowState()

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // The cast throws ClassCastException if the platform passes a ToolWindow that is not a
    // ToolWindowEx.
    val toolWindowEx = toolWindow as ToolWindowEx
    initContent(project, toolWindowEx)
  }

  override fun shouldBeAvailable(project: Project): Boolean = true

  override fun init(toolWindow: ToolWindow) {
    super.init(toolWindow)

    // Rebuild the content whenever the set of content extensions changes
    AIAssistantContentExtension.EP_NAME.addChangeListener({
      val project = toolWindow.project
      val toolWindowEx = toolWindow as ToolWindowEx
      initContent(project, toolWindowEx)
    }, toolWindow.disposable)
    
    // When the tool window is shown while the stored state is LLM_INSTALLER_HIDDEN, store a visible installer state
    toolWindow.project.messageBus.connect(toolWindow.disposable)
      .subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {

        override fun toolWindowShown(toolWindow: ToolWindow) {
          super.toolWindowShown(toolWindow)

          // The listener receives events for every tool window in the project, so only the
          // AIAssistant window is handled.
          if (toolWindow.id == "AIAssistant") {
            val lastState = getLastToolWindowState()

            // Only the hidden state is changed here; for example, a stored LLM_INSTALLER_HIDDEN
            // with the plugin disabled becomes LLM_INSTALLER_AIA_DISABLED.
            if (lastState == LastToolWindowState.LLM_INSTALLER_HIDDEN) {
              setLastToolWindowState(
                if (isLLMPluginDisabled()) LastToolWindowState.LLM_INSTALLER_AIA_DISABLED
                else LastToolWindowState.LLM_INSTALLER
              )
            }
          }
        }
      })
  }

  /**
   * Chooses content by priority: a disabled plugin shows the disabled panel even if an extension
   * is registered; otherwise the extension's component, or the wizard when none exists. All old
   * contents are removed before the single new non-closeable tab is added, so repeated calls never
   * pile up tabs.
   */
  private fun initContent(project: Project, toolWindow: ToolWindowEx) {
    val aiAssistantToolWindowContentExtension = getAIAssistantContentExtension()
    val stripeTitle = LLMInstallerBundle.message("toolwindow.stripe.AIAssistant")

    val content: JComponent = if (isLLMPluginDisabled()) {
      LLMInstallerPluginDisabledPanel(project)
    } else {
      if (aiAssistantToolWindowContentExtension == null) {
        LLMInstallerWizardPanel(project)
      } else {
        aiAssistantToolWindowContentExtension.getContent(project, toolWindow)
      }
    }

    val newContent = ContentFactory.getInstance().createContent(content, null, false).apply {
      isCloseable = false
    }

    toolWindow.contentManager.apply {
      removeAllContents(true)
      addContent(newContent)
    }
    toolWindow.setStripeTitle(stripeTitle)
  }

  private fun getAIAssistantContentExtension(): AIAssistantContentExtension? {
    // Only the first registered extension is used; any later ones are ignored.
    return AIAssistantContentExtension.EP_NAME.extensionList.firstOrNull()
  }

  /**
   * A registered extension always gives AI_ASSISTANT. Without one, a previous AI_ASSISTANT becomes
   * LLM_INSTALLER_HIDDEN, or LLM_INSTALLER_AIA_DISABLED if the plugin is disabled. A stored
   * AIA_DISABLED with the plugin now enabled becomes HIDDEN, and other stored states are kept.
   * With nothing stored, the checks run in this order: a disabled AI before migration, then a
   * disabled plugin, then plain LLM_INSTALLER. Example: stored AI_ASSISTANT, no extension and
   * plugin enabled gives LLM_INSTALLER_HIDDEN.
   */
  private fun calculateAndUpdateLastToolWindowState(): LastToolWindowState {
    val lastState = getLastToolWindowState()
    val pluginDisabled = isLLMPluginDisabled()

    val newState = if (getAIAssistantContentExtension() != null) {
      LastToolWindowState.AI_ASSISTANT
    } else {
      if (lastState == LastToolWindowState.AI_ASSISTANT) {
        if (!pluginDisabled) {
          LastToolWindowState.LLM_INSTALLER_HIDDEN
        } else {
          LastToolWindowState.LLM_INSTALLER_AIA_DISABLED
        }
      } else if (lastState != null) {
        if (lastState == LastToolWindowState.LLM_INSTALLER_AIA_DISABLED && !pluginDisabled) {
          LastToolWindowState.LLM_INSTALLER_HIDDEN
        } else {
          lastState
        }
      } else if (isAIDisabledBeforeMigrated()) {
        LastToolWindowState.LLM_INSTALLER_HIDDEN
      } else if (pluginDisabled) {
        LastToolWindowState.LLM_INSTALLER_AIA_DISABLED
      } else {
        LastToolWindowState.LLM_INSTALLER
      }
    }

    // Writes only on change, so an unchanged state leaves the stored property untouched.
    if (newState != lastState) {
      setLastToolWindowState(newState)
    }

    return newState
  }

  /**
   * Returns null both when nothing is stored and when the stored text names no constant; only the
   * second case logs a warning.
   */
  private fun getLastToolWindowState(): LastToolWindowState? {
    val propertiesComponent = PropertiesComponent.getInstance()
    val lastState = propertiesComponent.getValue(LLM_INSTALLER_LAST_TOOLWINDOW_STATE)

    if (lastState != null) {
      try {
        return LastToolWindowState.valueOf(lastState)
      } catch (e: Exception) {
        Logger.getInstance(AIAssistantToolWindowFactory::class.java).warn("Unexpected $LLM_INSTALLER_LAST_TOOLWINDOW_STATE: $lastState")
      }
    }

    return null
  }

  private fun setLastToolWindowState(lastToolWindowState: LastToolWindowState) {
    val propertiesComponent = PropertiesComponent.getInstance()
    propertiesComponent.setValue(LLM_INSTALLER_LAST_TOOLWINDOW_STATE, lastToolWindowState.name)
  }

}

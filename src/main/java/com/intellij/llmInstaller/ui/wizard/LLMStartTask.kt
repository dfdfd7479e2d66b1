/*
 * Runs the AI Assistant plugin installation as a background task and reports its outcome back to
 * the wizard panel. The panel's own indicator is added as a state delegate of the task's
 * indicator, so progress reported by the installer is mirrored there. Each listener callback posts
 * its work to the UI thread with invokeLater and then updates the panel. Success moves the panel
 * state to END. Errors and a missing plugin reset it to BEGIN, and may show an error dialog first.
 */
package com.intellij.llmInstaller.ui.wizard

import com.intellij.ide.IdeBundle
import com.intellij.llmInstaller.AiPluginInstallationListener
import com.intellij.llmInstaller.LLMInstallerAIAssistantBranding
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.installAiPlugin
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.util.concurrent.CancellationException
import org.jetbrains.annotations.Nls

internal class LLMStartTask(
  private val panel: LLMInstallerWizardPanel,
  private val newProgressIndicator: LLMInstallerWizardPanel.MyProgressIndicator,
  project: Project,
  title: @Nls(capitalization = Nls.Capitalization.Title) String) : Task.Backgroundable(project, title) {

  /**
   * Installation runs on the background thread that calls run, while all panel updates below are
   * posted back to the UI thread.
   */
  override fun run(indicator: ProgressIndicator) {
    (indicator as AbstractProgressIndicatorExBase).addStateDelegate(newProgressIndicator)

    installAiPlugin(indicator, object : AiPluginInstallationListener {
      override fun onInstallStarted() {
        ApplicationManager.getApplication().invokeLater {
          panel.progressState.text = LLMInstallerBundle.message("panel.wizard.installing")
        }
      }

      override fun onInstallSuccess(restartNeeded: Boolean) {
        ApplicationManager.getApplication().invokeLater {
          panel.state.value = LLMInstallerWizardPanel.State.END
        }
      }

      override fun onInstallError(isLoadingStage: Boolean, isShowError: Boolean, e: Exception?) {
        ApplicationManager.getApplication().invokeLater {
          logger.warn("Error while AI Assistant installation: $e")
          // A cancellation, or a caller that passes isShowError false, is only logged with no
          // dialog, but the state is still reset below.
          if (isShowError && e !is CancellationException) {
            // A null exception falls back to the generic unknown-error text.
            val errorMessage = e?.toString() ?: IdeBundle.message("unknown.error")
            // Failures during the loading stage get the branded downloading message, and later
            // failures get the platform's plugin-not-installed message.
            if (isLoadingStage) {
              Messages.showErrorDialog(
                project,
                LLMInstallerBundle.message("panel.wizard.downloading.error.message",
                                         LLMInstallerAIAssistantBranding.Name, errorMessage),
                LLMInstallerBundle.message("panel.wizard.downloading.error.title")
              )
            }
            else {
              Messages.showErrorDialog(
                project,
                IdeBundle.message("error.plugin.was.not.installed", "AI Assistant", errorMessage),
                IdeBundle.message("title.plugin.installation")
              )
            }
          }
          // The wizard returns to BEGIN whether or not a dialog was shown, so the start view is
          // shown again.
          panel.state.value = LLMInstallerWizardPanel.State.BEGIN
        }
      }

      override fun onPluginNotFound() {
        ApplicationManager.getApplication().invokeLater {
          Messages.showErrorDialog(
            project,
            LLMInstallerBundle.message("panel.wizard.downloading.not.found.error",
                                     "AI Assistant"),
            IdeBundle.message("title.plugin.installation")
          )
          // As with errors, the panel state goes back to BEGIN after the dialog is closed.
          panel.state.value = LLMInstallerWizardPanel.State.BEGIN
        }
      }
    })
  }

}

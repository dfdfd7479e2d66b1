/*
 * Defines an action, labelled from the completion message bundle, that opens the IDE settings
 * dialog for the given project, which may be null.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class MLCompletionGoToSettingsAction(private val project: Project?) : AnAction(MLCompletionMessageBundle.message("ml.completion.tooltip.action.settings")) {
  override fun actionPerformed(e: AnActionEvent) {
    // Opens the settings dialog on the page with id editor.preferences.inline.completion.
    ShowSettingsUtilImpl.showSettingsDialog(project, "editor.preferences.inline.completion", null)
  }
}

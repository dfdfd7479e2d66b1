/*
 * Asks the user, in an OK/Cancel dialog that states the collection time, whether to start a
 * diagnostics dump. Only on confirmation does it hand off to DumpDiagnosticsService, which
 * collects events and writes the dump.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.userDump

import com.intellij.CommonBundle
import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages

internal class DumpDiagnosticsAction : DumbAwareAction() {
  /**
   * Update runs on the UI thread and only sets flags, keeping the action always enabled and
   * visible.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val dialogResult = MessageDialogBuilder.okCancel(
      MLCompletionMessageBundle.message("ml.completion.diagnostics.userDump.dialog.title"),
      MLCompletionMessageBundle.message(
        "ml.completion.diagnostics.userDump.dialog.text",
        COLLECTION_TIME.toString()
      )
    ).yesText(MLCompletionMessageBundle.message("ml.completion.diagnostics.userDump.dialog.yes"))
      .noText(CommonBundle.getCancelButtonText()).icon(Messages.getInformationIcon())
      .ask(e.project)

    // ask returns false when the user cancels or closes the dialog, so nothing is collected.
    if (!dialogResult) {
      return
    }

    // launch returns at once, and collection and the result dialog happen later in the service's
    // coroutine.
    DumpDiagnosticsService.getInstance().launch()
  }
}

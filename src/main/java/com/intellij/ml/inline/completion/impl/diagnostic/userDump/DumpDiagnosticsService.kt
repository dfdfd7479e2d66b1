/*
 * Runs one diagnostics capture as a coroutine in the service's scope. A fresh DumpListener is
 * registered for ML completion events for COLLECTION_TIME and then unregistered. Its messages are
 * written in time order to a new temp file. A dialog on the UI thread then shows the file path
 * and, where the platform supports it, reveals the file in the file manager.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.userDump

import com.intellij.CommonBundle
import com.intellij.ide.actions.RevealFileAction
import com.intellij.idea.ActionsBundle
import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Service
internal class DumpDiagnosticsService(private val cs: CoroutineScope) {
  /**
   * Each call creates its own disposable and listener, so overlapping launches collect
   * independently.
   */
  fun launch(): Job = cs.launch {
    val disposable = Disposer.newDisposable()
    val listener = DumpListener()
    try {
      addMLCompletionEventsListener(listener, disposable)
      delay(COLLECTION_TIME)
    } finally {
      Disposer.dispose(disposable)
    }

    val messages = listener.extractMessages()
    val tempFile = FileUtil.createTempFile("diagnostics", ".txt")

    // Writes one message text per line, in the order extractMessages returns. With no events the
    // file is empty.
    tempFile.writeText(messages.joinToString(separator = "\n") { it.text })

    val buttonText = if (RevealFileAction.isSupported()) {
      ActionsBundle.message("action.RevealIn.name.other", RevealFileAction.getFileManagerName())
    } else {
      CommonBundle.getOkButtonText()
    }

    // The dialog and the reveal must run on the UI thread, while the file work above stays off it.
    withContext(Dispatchers.EDT) {
      Messages.showDialog(
        MLCompletionMessageBundle.message(
          "ml.completion.diagnostics.userDump.successful.dialog.text",
          tempFile.absolutePath
        ),
        MLCompletionMessageBundle.message("ml.completion.diagnostics.userDump.successful.dialog.title"),
        arrayOf(buttonText),
        0,
        Messages.getInformationIcon()
      )

      // The reveal runs only after the user closes the modal dialog, since showDialog blocks until
      // then.
      if (RevealFileAction.isSupported()) {
        RevealFileAction.openFile(tempFile.toPath())
      }
    }
  }

  companion object {
    fun getInstance(): DumpDiagnosticsService {
      return service()
    }
  }
}

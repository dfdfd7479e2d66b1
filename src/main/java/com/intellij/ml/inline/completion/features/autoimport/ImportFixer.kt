package com.intellij.ml.inline.completion.features.autoimport

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.blockingContextToIndicator
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adds the imports that an accepted suggestion needs.
 */
interface ImportFixer {
  fun runAutoImport(file: PsiFile, editor: Editor, suggestionRange: TextRange, context: ImportContext)

  /** The command that was open when the suggestion was accepted, so the import can join it. */
  data class ImportContext(val commandName: String?, val groupId: Any?)

  companion object {
    val EMPTY: ImportFixer = object : ImportFixer {
      override fun runAutoImport(file: PsiFile, editor: Editor, suggestionRange: TextRange, context: ImportContext) = Unit
    }
  }
}

fun ImportFixer.runAutoImportAsync(
  scope: CoroutineScope,
  file: PsiFile,
  editor: Editor,
  suggestionRange: TextRange,
) {
  // Remember the command that is open right now and pass it to the import
  val commandProcessor = CommandProcessor.getInstance()
  val currentCommandName = commandProcessor.currentCommandName
  val currentCommandGroupId = commandProcessor.currentCommandGroupId
  // The command name and group id are read now, on the calling thread, because the import runs
  // later outside this command.
  val context = ImportFixer.ImportContext(currentCommandName, currentCommandGroupId)

  val autoImportAction = {
    val project = file.project
    if (!DumbService.getInstance(project).isDumb) {
      runAutoImport(file, editor, suggestionRange, context)
    }
  }

  // Run the import in a coroutine under a read action, or right away in unit tests
  if (ApplicationManager.getApplication().isUnitTestMode) {
    // In tests the import runs synchronously so results are visible immediately.
    autoImportAction()
  }
  else {
    scope.launch {
      readAction {
        // The read action wraps the blocking import so it runs with a progress indicator bridged
        // from the coroutine.
        blockingContextToIndicator(autoImportAction)
      }
    }
  }
}

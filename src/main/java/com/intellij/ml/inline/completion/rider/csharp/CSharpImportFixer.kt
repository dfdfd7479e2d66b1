/*
 * Asks the backend to add any missing C# imports for a range of inserted suggestion text by
 * sending the editor's text control id and the range offsets over the protocol.
 */
package com.intellij.ml.inline.completion.rider.csharp

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.FullLineAutoImportArgs
import com.jetbrains.rd.ide.model.riderFullLineCompletionModel
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rider.projectView.solution

class CSharpImportFixer : ImportFixer {
  override fun runAutoImport(file: PsiFile, editor: Editor, suggestionRange: TextRange, context: ImportFixer.ImportContext) {
    // Throws IllegalStateException when the editor has no text control id, instead of skipping the
    // import.
    val textControlId = editor.textControlId ?: error("No textControlId for file ${file.name}")
    val args = FullLineAutoImportArgs(textControlId, suggestionRange.startOffset, suggestionRange.endOffset)
    // Blocks until the backend finishes or the call is cancelled.
    file.project.solution.riderFullLineCompletionModel.applyAutoImports.callWithCancellation(args)
  }
}

/*
 * Asks the Rider backend's C++ model to add the imports that an accepted completion suggestion
 * needs. The file's document and its frontend document id are resolved first. The backend call
 * then receives that id with the suggestion's start and end offsets.
 */
package com.intellij.ml.inline.completion.rider.cpp

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.AutoImportArgs
import com.jetbrains.rd.ide.model.cppFullLineModel
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.projectView.solution

class CppImportFixer : ImportFixer {
  override fun runAutoImport(
    file: PsiFile,
    editor: Editor,
    suggestionRange: TextRange,
    context: ImportFixer.ImportContext,
  ) {
    val fullLineModel = file.project.solution.cppFullLineModel
    // Without a document or a frontend document id the backend cannot identify the file, so the
    // method returns without doing anything.
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile) ?: return
    val rdFrontendDocumentId = document.getDocumentId(file.project) as? RdFrontendDocumentId ?: return
    fullLineModel.applyAutoImports.callWithCancellation(AutoImportArgs(rdFrontendDocumentId, suggestionRange.startOffset, suggestionRange.endOffset))
  }
}

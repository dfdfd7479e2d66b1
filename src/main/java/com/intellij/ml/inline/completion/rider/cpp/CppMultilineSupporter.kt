/*
 * Decides whether a multiline completion fits at a caret offset by asking the Rider backend's C++
 * AI completion model. The element's text range and the offset are sent with the document's
 * frontend id, and the backend's answer is mapped to a boolean.
 */
package com.intellij.ml.inline.completion.rider.cpp

import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement
import com.jetbrains.rd.ide.model.IsMultilineSuitableArgs
import com.jetbrains.rd.ide.model.IsMultilineSuitableResult
import com.jetbrains.rd.ide.model.cppAICompletionModel
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.util.idea.toRdTextRange
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.projectView.solution

class CppMultilineSupporter: MLCompletionMultilineSupporter {
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean {
    val model = element.project.solution.cppAICompletionModel
    // Unlike the import fixer, a missing frontend document throws here rather than being skipped.
    val documentId = (document.getDocumentId(element.project) as? RdFrontendDocumentId ?: error("No rd frontend document for cloud completion file"))
    return when (model.isMultilineSuitable.callWithCancellation(IsMultilineSuitableArgs(documentId, element.textRange.toRdTextRange(), offset))) {
      // Both YES answers allow multiline output, both NO answers refuse it, and any other value
      // throws.
      IsMultilineSuitableResult.YES___END_OF_FUNCTIONAL_SCOPE -> true
      IsMultilineSuitableResult.YES___BETWEEN_DECLARATIONS -> true
      IsMultilineSuitableResult.NO___MIDDLE_OF_FUNCTIONAL_SCOPE -> false
      IsMultilineSuitableResult.NO___OTHER -> false
      else -> error("Unexpected isMultilineSuitable result")
    }
  }
}

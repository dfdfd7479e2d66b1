package com.intellij.ml.llm.json.completion.cloud

import com.intellij.ml.inline.completion.css.utils.isOnEmptyLine
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement

/**
 * In JSON several lines (properties, array elements) are suggested on a line of their own.
 */
class JsonMultilineSupporter : MLCompletionMultilineSupporter {
  /**
   * Decided from the document and offset alone: a line that is not empty gets single-line
   * suggestions only.
   */
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean = isOnEmptyLine(document, offset)
}

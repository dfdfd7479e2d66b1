package com.intellij.ml.inline.completion.impl.kit

import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement

/**
 * Tells whether a multi-line proposal fits the place of the caret.
 */
interface MLCompletionMultilineSupporter {
  fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean

  companion object {
    /** Multi-line proposals fit anywhere. */
    val ALWAYS: MLCompletionMultilineSupporter = object : MLCompletionMultilineSupporter {
      // Ignores all its arguments and answers true.
      override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean = true
    }
  }
}

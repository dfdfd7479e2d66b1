package com.intellij.ml.inline.completion.sass.utils

import com.intellij.ml.inline.completion.css.utils.isOnEmptyLine
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement

/**
 * In Sass, as in CSS, a suggestion of several lines fits only on a line of its own.
 */
class SassMultilineSupporter : MLCompletionMultilineSupporter {
  /**
   * The element is not read; the caret's line alone decides, through the same helper as CSS.
   */
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean = isOnEmptyLine(document, offset)
}

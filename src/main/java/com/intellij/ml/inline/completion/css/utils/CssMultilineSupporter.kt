package com.intellij.ml.inline.completion.css.utils

import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/**
 * In CSS a suggestion of several lines (declarations or rules) fits only on a line of its own: the
 * caret has nothing but blanks before and after it on its line.
 */
class CssMultilineSupporter : MLCompletionMultilineSupporter {
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean = isOnEmptyLine(document, offset)
}

/**
 * The element is not consulted: only the caret's line decides. Go uses the same rule.
 */
internal fun isOnEmptyLine(document: Document, offset: Int): Boolean {
  val line = document.getLineNumber(offset)
  // The range stops before the line break, so an empty line yields an empty string, which counts
  // as blank.
  return document.getText(TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))).isBlank()
}

package com.intellij.ml.inline.completion.php

import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/**
 * In PHP a suggestion of several lines fits on a line of its own, between statements.
 */
class PhpMultilineSupporter : MLCompletionMultilineSupporter {
  /**
   * The element is not read; only the text of the caret's line decides.
   */
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean {
    val line = document.getLineNumber(offset)
    // The whole line must be blank, before and after the caret: "    |" fits, "foo(|)" or "$a = |"
    // does not.
    return document.getText(TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))).isBlank()
  }
}

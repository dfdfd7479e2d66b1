package com.intellij.ml.inline.completion.html.utils

import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlAttribute

/**
 * In HTML a suggestion of several lines fits between tags, on a line of its own, and never inside an
 * attribute.
 */
class HtmlMultilineSupporter : MLCompletionMultilineSupporter {
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean {
    // Checked before the line, so an attribute never gets a multi-line suggestion, even on a blank
    // line.
    if (element is XmlAttribute) return false
    val line = document.getLineNumber(offset)
    return document.getText(TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))).isBlank()
  }
}

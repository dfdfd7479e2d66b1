package com.intellij.ml.llm.yaml.completion

import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import org.jetbrains.yaml.psi.YAMLFile

internal class YamlMultilineSupporter : MLCompletionMultilineSupporter {
  /**
   * Allows multiline suggestions after a 'key:' line, after a block scalar indicator, or at file
   * level.
   */
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean {
    val line = document.getLineNumber(offset)
    val currentLineText = document.getText(TextRange(document.getLineStartOffset(line), offset)).trim()
    // The first line has no previous line, so the checks below see an empty string and only the
    // file-level check can pass.
    val prevLineText = if (line > 0) document.getText(TextRange(document.getLineStartOffset(line - 1), document.getLineEndOffset(line - 1))).trim() else ""

    // Multiline if the previous line is a 'key:' line and the current line is still empty
    if (prevLineText.endsWith(":") && currentLineText.isEmpty()) return true

    // Multiline if the current line starts with '-' and the previous line contains a line break
    if (currentLineText.startsWith("-") && prevLineText.contains("\n")) return true // This is very heuristic

    // Multiline if it's a block scalar
    if (prevLineText.endsWith("|") || prevLineText.endsWith(">")) return true

    return element is YAMLFile
  }
}

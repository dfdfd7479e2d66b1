/*
 * When the whole line holding the offset is blank, removes leading blank lines from each
 * suggestion; otherwise suggestions pass through unchanged.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.openapi.editor.Document
import com.intellij.util.DocumentUtil

internal class TrimEmptyLinesAtStartTransformer(
  private val document: Document,
  private val offset: Int
) : DiagnosableProposalTransformer("Trim empty lines at the start") {

  /**
   * Lazy, so the line is read once on first use and the result is reused for every proposal this
   * transformer handles.
   */
  private val isCurrentLineEmpty by lazy {
    val line = document.getLineNumber(offset)
    val lineRange = DocumentUtil.getLineTextRange(document, line)
    document.getText(lineRange).isBlank()
  }

  private fun removeBlankLinesIfNeeded(text: String): String {
    if (!isCurrentLineEmpty) return text
    // Example: "\n  \nfoo" splits into "", "  ", "foo" and becomes "foo"; a suggestion made only
    // of blank lines ends up empty.
    val suggestionLines = text.lines().toMutableList()
    while (suggestionLines.firstOrNull()?.isBlank() == true) {
      suggestionLines.removeFirst()
    }
    return suggestionLines.joinToString("\n")
  }

  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal = diagnoseMapping(proposal) {
    proposal.withSuggestion(removeBlankLinesIfNeeded(proposal.suggestion))
  }

  override val order: Int = 700
}

/*
 * Truncates a suggestion at the first later line indented less than the current line's text before
 * the offset, keeping the first line and blank lines.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.openapi.editor.Document

internal class TrimOutOfScopeSimpleTransformer(private val document: Document, private val offset: Int) : DiagnosableProposalTransformer("Trim out of scope simple transformer") {
  override fun transformRaw(proposal: RawMLCompletionProposal):  RawMLCompletionProposal = diagnoseMapping(proposal) {
    val text = document.text
    val curLine = text.substring(
      startIndex = document.getLineStartOffset(document.getLineNumber(offset)),
      endIndex = offset
    )
    val firstNonWhitespaceIndex = curLine.indexOfFirst { !it.isWhitespace() }
    // If everything before the offset is whitespace, its full length is the indent; four spaces
    // then "if" gives 4, tabs counting one each.
    val length = if (firstNonWhitespaceIndex >= 0) firstNonWhitespaceIndex else curLine.length
    val suggestionLines = proposal.suggestion.lines().withIndex()
    // With indent 4, lines "x", "    y", "  }", "z" keep only "x" and "    y"; takeWhile drops all
    // lines from "  }" on.
    val maxValidFragmentLines = suggestionLines.takeWhile { (i, line) ->
      // the first line and blank lines never end the fragment
      i == 0
      || line.isBlank()
      || line.indexOfFirst { !it.isWhitespace() } >= length
    }

    val newText = maxValidFragmentLines.joinToString("\n") { it.value }
    proposal.withSuggestion(newText)
  }

  override val order: Int = 800
}

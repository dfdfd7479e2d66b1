package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

/**
 * This transformer is intended to cut extra indents off suggestions in case there was only indentation before the caret
 */
class TrimExtraIndentsAtStartTransformer(
  private val document: Document,
  private val offset: Int,
) : DiagnosableProposalTransformer("Trim extra indents at the start") {
  /**
   * True when only whitespace, or nothing, lies between the line start and the caret.
   */
  private val isLineEmptyBeforeOffset by lazy {
    val line = document.getLineNumber(offset)
    val lineStart = document.getLineStartOffset(line)
    document.getText(TextRange(lineStart, offset)).isBlank()
  }

  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal = diagnoseMapping(proposal) {
    if (!isLineEmptyBeforeOffset) return@diagnoseMapping proposal
    // The caret already sits at the indentation, so leading spaces and newlines from the
    // suggestion would add a second indent.
    proposal.withSuggestion { it.trimStart() }
  }

  override val order: Int = 1100
}

/*
 * Fails a proposal when the text from the caret to the end of its line contains any of the
 * configured characters. It reads the editor document, so the read-access assertion requires a
 * read action.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.openapi.util.TextRange
import com.intellij.util.concurrency.ThreadingAssertions

open class ValuableCharacterAfterCaretFilter(protected val valuableCharacters: List<Char>, protected val parameters: MLCompletionParameters) :
  ProposalFilter.Adapter("valuable character after caret") {
  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean {
    ThreadingAssertions.assertReadAccess()
    // With nothing to look for, no valuable character can follow the caret, so every proposal is accepted.
    if (valuableCharacters.isEmpty()) return true
    val document = parameters.editor.document
    val lineNumber = document.getLineNumber(parameters.offset)
    // The range ends at the line end offset, so the line break is excluded. With the caret before
    // `)` and `)` configured, this filter returns false.
    val lineAfterCaret = document.getText(TextRange(parameters.offset, document.getLineEndOffset(lineNumber)))
    return lineAfterCaret.none { it in valuableCharacters }
  }
}

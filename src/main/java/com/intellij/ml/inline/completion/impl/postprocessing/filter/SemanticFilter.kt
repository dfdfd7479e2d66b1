/*
 * Fails a proposal whose suggestion holds no Java identifier-part character or digit, such as one
 * that is only punctuation or whitespace.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

object SemanticFilter : ProposalFilter.Adapter("does not contains meaningful identifiers or digits") {
  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean = proposal.suggestion.any { it.isJavaIdentifierPart() || it.isDigit() }
}

/*
 * Cuts from the end of a suggestion as many characters as the matcher reports for its end, so text
 * the matcher matched against is not repeated.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext

internal class TrimMatchedSuffixInCompletionTransformer(context: MLCompletionProposalsContext) : DiagnosableProposalTransformer("Trim matched suffix") {
  private val proposalMatcher = MLCompletionProposalMatcher(context)

  override fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal = diagnoseMapping(proposal) {
    val matchedSuffixLength = proposalMatcher.matchProposalEnd(proposal)
    val proposalLength = proposal.suggestion.length
    // Example: suggestion "foo)" with a matched length of 1 becomes "foo"; a length of zero or
    // less returns the proposal as is.
    if (matchedSuffixLength > 0) proposal.withSuggestion(proposal.suggestion.substring(0, proposalLength - matchedSuffixLength)) else proposal
  }

  override val order: Int = 500
}

/*
 * Drops proposals with nothing to show: a raw proposal needs non-empty suggestion text, while an
 * analyzed one also survives empty text if its suffix presentation is non-empty.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

/**
 * We will not show empty completions.
 */
object EmptyStringFilter : ProposalFilter.Adapter("empty proposal") {
  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean = proposal.suggestion.isNotEmpty()
  override fun checkAnalyzed(proposal: AnalyzedMLCompletionProposal): Boolean =
    proposal.suggestion.isNotEmpty() || proposal.suffix.presentation.isNotEmpty()
}

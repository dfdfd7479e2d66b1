/*
 * Keeps a proposal when the part SameTextGrouper deems valuable is longer than minLength, or when
 * the text has two word runs split by non-word characters. Analyzed proposals are judged with
 * their suffix presentation appended.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.grouper.SameTextGrouper

/**
 * Filters out completions that have low value for user's work.
 * Like groups of "()", "[]", ".", etc.
 */
internal class NotValuableFilter(private val minLength: Int) : ProposalFilter.Adapter("meaningful part is too short") {
  private val twoPartsSeparatedPattern = ".*\\w+[^a-zA-Z0-9_]+\\w+.*".toRegex()

  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean = filterValuable(proposal.suggestion)

  override fun checkAnalyzed(proposal: AnalyzedMLCompletionProposal): Boolean =
    filterValuable(proposal.suggestion + proposal.suffix.presentation)

  private fun filterValuable(suggestion: String): Boolean {
    val valuablePart = with(SameTextGrouper) { suggestion.filterValuable() }
    // The length test is strict, so a valuable part exactly minLength long fails; "foo.bar" passes
    // the pattern whatever its length.
    return valuablePart.length > minLength || twoPartsSeparatedPattern.matches(suggestion)
  }
}

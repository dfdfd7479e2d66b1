/*
 * Rejects raw suggestions that are entirely a self-assignment; matches() needs the whole text to
 * fit, so "x = x" is dropped but "x = x + 1" and "ab = abc" are kept.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

/**
 * Filters suggestions with a code pattern `a = a`.
 */
object EqualToOneselfPatternFilter : ProposalFilter.Adapter("equal to oneself") {
  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean {
    return !equalRegex.matches(proposal.suggestion)
  }

  private val equalRegex = "(\\w+) = \\1".toRegex()
}

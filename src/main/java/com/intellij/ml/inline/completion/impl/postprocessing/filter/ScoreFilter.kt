/*
 * Rejects raw proposals whose score is 0.01 or lower; exactly 0.01 fails because the comparison is
 * strict.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

internal object ScoreFilter : ProposalFilter.Adapter("low proposal score") {
  private const val scoreThreshold = 0.01

  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean {
    return proposal.score > scoreThreshold
  }
}

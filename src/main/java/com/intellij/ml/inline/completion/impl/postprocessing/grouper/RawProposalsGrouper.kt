package com.intellij.ml.inline.completion.impl.postprocessing.grouper

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

/**
 * Groups similar proposals: each key is the proposal chosen to stand for the proposals of its group.
 */
interface RawProposalsGrouper {
  /**
   * Proposals serve as map keys, so grouping depends on their equals and hashCode.
   */
  fun groupSimilar(proposals: List<RawMLCompletionProposal>): Map<RawMLCompletionProposal, List<RawMLCompletionProposal>>
}

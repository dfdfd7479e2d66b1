/*
 * Keeps an analyzed proposal only when satisfies() reports that it meets the red code policy given
 * at construction.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.satisfies

class IncorrectCodeFilter(private val redCodePolicy: RedCodePolicy) : ProposalFilter.Adapter("contains a red code or an unanalyzed code") {

  override fun checkAnalyzed(proposal: AnalyzedMLCompletionProposal): Boolean {
    return proposal.satisfies(redCodePolicy)
  }
}

package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionParameters

/**
 * If in comment, we don't want to show completion.
 */
class InsideCommentFilter(private val parameters: MLCompletionParameters) : ProposalFilter.Adapter("inside of comment") {
  /**
   * Rejects every proposal whenever completion is requested inside a comment, regardless of
   * content.
   */
  override fun checkAnalyzed(proposal: AnalyzedMLCompletionProposal) = !parameters.isComment
}

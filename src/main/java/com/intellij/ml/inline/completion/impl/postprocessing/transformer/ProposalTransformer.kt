package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Changes a proposal's text, e.g. trims what is already in the editor. The pipeline runs transformers by ascending
 * [order]; each one gets the previous one's result.
 */
interface ProposalTransformer {
  val order: Int

  /**
   * Runs under a read lock; the returned proposal is what the next transformer receives.
   */
  @RequiresReadLock
  fun transformRaw(proposal: RawMLCompletionProposal): RawMLCompletionProposal

  /** Analyzed proposals are left as they are unless a transformer needs the analysis. */
  @RequiresReadLock
  fun transformAnalyzed(proposal: AnalyzedMLCompletionProposal): AnalyzedMLCompletionProposal = proposal
}

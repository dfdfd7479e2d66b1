/*
 * Filters return true to keep a proposal and run on either the raw or the analyzed form, both
 * annotated as needing a read lock.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Filters out unnecessary or low-quality completion proposals.
 */
interface ProposalFilter {
  val debugDescription: String

  @RequiresReadLock
  fun checkRaw(proposal: RawMLCompletionProposal): Boolean

  @RequiresReadLock
  fun checkAnalyzed(proposal: AnalyzedMLCompletionProposal): Boolean

  /**
   * Both stages accept by default, so a subclass overrides only the stage it checks.
   */
  abstract class Adapter(override val debugDescription: String) : ProposalFilter {
    override fun checkRaw(proposal: RawMLCompletionProposal): Boolean {
      return true
    }

    override fun checkAnalyzed(proposal: AnalyzedMLCompletionProposal): Boolean {
      return true
    }
  }
}

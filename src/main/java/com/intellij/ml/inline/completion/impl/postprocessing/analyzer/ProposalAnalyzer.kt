/*
 * Defines the single step that turns a raw proposal into an analyzed one.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Computes a raw proposal's closing suffix and checks its correctness.
 */
interface ProposalAnalyzer {
  /**
   * Callers must hold the read lock; SequentialProposalsAnalyzer wraps each call in a pipeline
   * read action. The logger may be null.
   */
  @RequiresReadLock
  fun analyze(proposal: RawMLCompletionProposal, sessionLogger: MLCompletionSessionEventsReporter?): AnalyzedMLCompletionProposal
}

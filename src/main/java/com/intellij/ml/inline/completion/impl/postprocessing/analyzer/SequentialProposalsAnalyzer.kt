/*
 * Runs a ProposalAnalyzer over raw proposals in their given order. It creates the analyzer in one
 * read action and analyzes each proposal in its own read action. Then it fires an Analyzed event
 * with the analyzed list and the elapsed milliseconds.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.inline.completion.impl.diagnostic.Analyzed
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.lock.completionPipelineReadAction
import org.jetbrains.annotations.ApiStatus
import kotlin.time.measureTimedValue

/**
 * Analyzes proposals one at a time, in order, and stops after the first one that the red code policy allows: the
 * proposals after it would not be shown anyway.
 */
@ApiStatus.Internal
open class SequentialProposalsAnalyzer internal constructor(
  private val kit: MLCompletionLanguageKit,
  private val parameters: MLCompletionParameters,
  private val sessionLogger: MLCompletionSessionEventsReporter,
  private val redCodePolicy: RedCodePolicy,
) {
  /**
   * Open so that a subclass can supply another analyzer; it is always called inside a read action.
   */
  protected open fun createAnalyzer(): ProposalAnalyzer = MLCompletionAnalyzer(kit, parameters.file, parameters.editor, parameters.offset)

  suspend fun analyze(proposals: List<RawMLCompletionProposal>): List<AnalyzedMLCompletionProposal> {
    // Empty input returns before any analyzer is created and without firing the Analyzed event.
    if (proposals.isEmpty()) return emptyList()
    val (analyzed, duration) = measureTimedValue {
      // Created once and shared by every proposal of this call.
      val analyzer = completionPipelineReadAction(parameters.editor) { createAnalyzer() }
      val result = mutableListOf<AnalyzedMLCompletionProposal>()
      for (proposal in proposals) {
        // Holds the lock for one analysis at a time instead of for the whole loop.
        val analyzedProposal = completionPipelineReadAction(parameters.editor) { analyzer.analyze(proposal, sessionLogger) }
        result += analyzedProposal
        // The satisfying proposal is kept in the result. Under ALLOW_EVERYTHING the first proposal
        // always satisfies, so only one is analyzed.
        if (analyzedProposal.satisfies(redCodePolicy)) break
      }
      result
    }
    sessionLogger.fire { Analyzed(analyzed, duration.inWholeMilliseconds) }
    return analyzed
  }
}

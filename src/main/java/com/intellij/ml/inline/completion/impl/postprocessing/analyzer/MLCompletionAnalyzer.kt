/*
 * Analyzes one raw inline-completion proposal by computing its suffix, asking the language kit's
 * enricher for correctness ranges, and returning both with the time spent. Each analyzer is bound
 * to one editor, file and caret offset, which it shares with the suffix computer built at
 * construction. During indexing, an enricher that is not DumbAware is skipped, and the result's
 * state is Unknown with a time of 0.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import org.jetbrains.annotations.ApiStatus
import kotlin.time.TimeSource

@ApiStatus.Internal
class MLCompletionAnalyzer(
  private val kit: MLCompletionLanguageKit,
  private val file: PsiFile,
  private val editor: Editor,
  private val offset: Int,
) : ProposalAnalyzer {
  /**
   * Built once per analyzer, so every proposal analyzed here gets its suffix against the same
   * offset.
   */
  private val suffixComputer = MLProposalSuffixComputer(kit, file, editor, offset)

  override fun analyze(proposal: RawMLCompletionProposal, sessionLogger: MLCompletionSessionEventsReporter?): AnalyzedMLCompletionProposal {
    val timeStart = TimeSource.Monotonic.markNow()
    val suffix = suffixComputer.getSuffix(proposal)
    val suggestionEnricher = kit.suggestionEnricher
    val project = file.project

    if (DumbService.isDumb(project) && suggestionEnricher !is DumbAware) {
      return AnalyzedMLCompletionProposal(proposal, suffix, CorrectnessAnalysisState.Unknown, 0)
    }

    // The enricher receives the suffix's presentation text and, if present in the proposal
    // details, the indices of matched symbols.
    val enrichedSuggestion = suggestionEnricher.enrich(
        editor, file, offset, proposal.suggestion, suffix.presentation, sessionLogger,
        proposal.details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES]
    )

    // Only the special ranges are replaced; the rest of the enrichment is kept as the enricher
    // returned it.
    val checkResult = enrichedSuggestion.copy(specialRanges = getSafeSpecialRanges(enrichedSuggestion, proposal))

    val state = CorrectnessAnalysisState.Analyzed(checkResult)

    // The measured time covers suffix computation and enrichment, and is truncated to whole
    // milliseconds.
    val elapsed = timeStart.elapsedNow()
    return AnalyzedMLCompletionProposal(proposal, suffix, state, elapsed.inWholeMilliseconds.toInt())
  }

  // Correctness errors lying outside the suggestion are reported and clipped to its bounds.
  private fun getSafeSpecialRanges(
    enrichedSuggestion: SuggestionEnricher.Enrichment,
    proposal: RawMLCompletionProposal,
  ): List<SpecialRange> {
    return enrichedSuggestion.specialRanges.map {
      // Only CorrectnessError ranges are checked; other special range types pass through
      // unchanged.
      if (it is CorrectnessError && (it.location.startOffset < 0 || it.location.endOffset > proposal.suggestion.length)) {
        LOG.error("Invalid special range: $it for suggestion ${proposal.suggestion} with len ${proposal.suggestion.length}")
        // For a suggestion of length 5, an error at 3..8 becomes 3..5, while one at 7..9 does not
        // intersect and becomes the empty range at 5.
        val range = it.location.intersection(TextRange(0, proposal.suggestion.length))
                    ?: TextRange.from(it.location.startOffset.coerceIn(0, proposal.suggestion.length), 0)
        CorrectnessError(
          range,
          it.severity,
          it.debugName,
        )
      }
      else {
        it
      }
    }
  }

  companion object {
    private val LOG = MLCompletionLogger(Logger.getInstance(Companion::class.java), MLCompletionLogger.FeatureType.Completion)
  }
}

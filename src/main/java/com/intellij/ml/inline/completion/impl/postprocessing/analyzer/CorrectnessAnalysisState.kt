package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.features.correctness.CommentRange
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy

/**
 * Whether a proposal's correctness is known: [Unknown] when it was not analyzed, else the enricher's result.
 */
sealed class CorrectnessAnalysisState {
  object Unknown : CorrectnessAnalysisState() {
    override fun toString(): String = "Unknown"
  }

  data class Analyzed(val enrichment: SuggestionEnricher.Enrichment) : CorrectnessAnalysisState() {
    override fun toString(): String = "Analyzed(errors=${enrichment.errors.size})"
  }

  /**
   * An unanalyzed proposal gives empty lists here, the same as an analyzed one with no findings;
   * only the state's type or satisfies tells the two apart.
   */
  fun highlights(): List<HighlightedRange> = (this as? Analyzed)?.enrichment?.highlights ?: emptyList()

  fun comments(): List<CommentRange> = (this as? Analyzed)?.enrichment?.comments ?: emptyList()

  fun errors(): List<CorrectnessError> = (this as? Analyzed)?.enrichment?.errors ?: emptyList()

  /** The state of the suggestion without its first [length] characters; null when nothing of it stays. */
  internal fun trimPrefix(length: Int): CorrectnessAnalysisState? = when (this) {
    // Unknown has no ranges to trim, so it stays Unknown and is never null, even when the whole
    // text is trimmed away.
    Unknown -> Unknown
    is Analyzed -> enrichment.trimPrefix(length)?.let { Analyzed(it) }
  }

  /** The state of the suggestion without its last [length] characters; null when nothing of it stays. */
  internal fun trimSuffix(length: Int): CorrectnessAnalysisState? = when (this) {
    Unknown -> Unknown
    is Analyzed -> enrichment.trimSuffix(length)?.let { Analyzed(it) }
  }
}

/**
 * Whether the proposal's errors are allowed by [policy]; a proposal that was not analyzed only satisfies the policy that
 * allows everything.
 */
fun AnalyzedMLCompletionProposal.satisfies(policy: RedCodePolicy): Boolean {
  // Checked before the state, so this policy also passes proposals that were never analyzed.
  if (policy == RedCodePolicy.ALLOW_EVERYTHING) return true
  val state = correctnessState as? CorrectnessAnalysisState.Analyzed ?: return false
  // Only CRITICAL errors count; errors of any other severity never make a proposal fail.
  val critical = state.enrichment.errors.filter { it.severity == Severity.CRITICAL }
  return when (policy) {
    RedCodePolicy.PROHIBIT_CRITICAL_ERRORS -> critical.isEmpty()
    else -> {
      // Any other policy rejects only critical errors that start on the first line. For
      // "foo()\nbar" the first line ends at 5, so an error at offset 6 is ignored. Without a
      // newline the whole suggestion counts.
      val firstLineEnd = suggestion.indexOf('\n').takeIf { it >= 0 } ?: suggestion.length
      critical.none { it.location.startOffset < firstLineEnd }
    }
  }
}

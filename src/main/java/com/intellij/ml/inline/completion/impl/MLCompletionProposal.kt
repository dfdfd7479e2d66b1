package com.intellij.ml.inline.completion.impl

import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState

/**
 * A completion proposal: the text to insert after the caret, the model's score and the details gathered on its way.
 */
sealed class MLCompletionProposal {
  abstract val suggestion: String
  abstract val score: Double
  abstract val details: MLCompletionProposalsDetails

  override fun toString(): String = "${javaClass.simpleName}(suggestion=$suggestion, score=$score)"
}

/**
 * A proposal as the model gave it, before analysis. Proposals with the same text and score are equal.
 */
class RawMLCompletionProposal(
  override val suggestion: String,
  override val score: Double,
  override val details: MLCompletionProposalsDetails = MLCompletionProposalsDetails(),
) : MLCompletionProposal() {

  /**
   * Details are cloned before being cut to the new length, leaving this proposal's own as they
   * were.
   */
  fun withSuggestion(newSuggestion: String): RawMLCompletionProposal =
    RawMLCompletionProposal(newSuggestion, score, details.clone().also { it.keepIndicesBelow(newSuggestion.length) })

  fun withSuggestion(transform: (String) -> String): RawMLCompletionProposal = withSuggestion(transform(suggestion))

  /** Drops [prefix] from the start of the suggestion; null when the suggestion does not start with it. */
  fun trimPrefix(prefix: String): RawMLCompletionProposal? {
    if (!suggestion.startsWith(prefix)) return null
    // Details are shifted by the prefix length: dropping "ab" from "abcd" moves what was at 2 to
    // 0.
    return RawMLCompletionProposal(suggestion.substring(prefix.length), score, details.clone().also { it.shiftIndices(prefix.length) })
  }

  /** Drops [suffix] from the end of the suggestion; null when the suggestion does not end with it. */
  fun trimSuffix(suffix: String): RawMLCompletionProposal? {
    if (!suggestion.endsWith(suffix)) return null
    return withSuggestion(suggestion.dropLast(suffix.length))
  }

  /**
   * Details are left out, so the same text with the same score counts as one proposal.
   */
  override fun equals(other: Any?): Boolean =
    other is RawMLCompletionProposal && other.suggestion == suggestion && other.score == score

  /**
   * Uses the same two fields as equals, so equal proposals hash alike.
   */
  override fun hashCode(): Int = 31 * suggestion.hashCode() + score.hashCode()
}

/**
 * A raw proposal with the closing [suffix] computed for it and the result of its correctness analysis.
 */
data class AnalyzedMLCompletionProposal(
  val raw: RawMLCompletionProposal,
  val suffix: MLCompletionProposalSuffix,
  val correctnessState: CorrectnessAnalysisState,
  val analysisTimeMs: Int,
) : MLCompletionProposal() {
  override val suggestion: String get() = raw.suggestion
  override val score: Double get() = raw.score
  override val details: MLCompletionProposalsDetails get() = raw.details

  fun withSuggestion(newSuggestion: String): AnalyzedMLCompletionProposal {
    if (newSuggestion == suggestion) return this
    val state = when {
      // Only a cut from the end keeps the analysis: "abcd" to "ab" drops 2 characters from the
      // state. Any other change makes it Unknown.
      newSuggestion.length < suggestion.length && suggestion.startsWith(newSuggestion) -> correctnessState.trimSuffix(suggestion.length - newSuggestion.length)
      else -> CorrectnessAnalysisState.Unknown
    }
    // A state that cannot be cut becomes Unknown rather than stale.
    return copy(raw = raw.withSuggestion(newSuggestion), correctnessState = state ?: CorrectnessAnalysisState.Unknown)
  }

  /** Drops [prefix] from the start of the suggestion; null when the suggestion does not start with it or nothing would stay. */
  fun trimPrefix(prefix: String): AnalyzedMLCompletionProposal? {
    val trimmedRaw = raw.trimPrefix(prefix) ?: return null
    // An empty prefix changes nothing, so the state stays as it is.
    if (prefix.isEmpty()) return copy(raw = trimmedRaw)
    // A state that cannot be cut drops the whole proposal, whereas a cut from the end falls back
    // to Unknown.
    val state = correctnessState.trimPrefix(prefix.length) ?: return null
    return copy(raw = trimmedRaw, correctnessState = state)
  }

  /**
   * Drops [text] from the end of the suggestion followed by its suffix: first from the suffix, then from the suggestion.
   * Null when the text does not end with it.
   */
  fun trimSuffix(text: String): AnalyzedMLCompletionProposal? {
    if (!(suggestion + suffix.presentation).endsWith(text)) return null
    // Text within the suffix is taken from the suffix alone, keeping suggestion and state. E.g.
    // suggestion "f(a", suffix ")", text ")": only the suffix shrinks.
    if (text.length <= suffix.presentation.length) return copy(suffix = suffix.dropLast(text.length))
    // The rest is cut from the suggestion and the suffix emptied: suggestion "f(a", suffix ")",
    // text "a)" takes 1 character from the suggestion.
    val fromSuggestion = text.length - suffix.presentation.length
    val state = correctnessState.trimSuffix(fromSuggestion) ?: CorrectnessAnalysisState.Unknown
    return copy(raw = raw.withSuggestion(suggestion.dropLast(fromSuggestion)), suffix = MLCompletionProposalSuffix.EMPTY, correctnessState = state)
  }

  /**
   * Keeps the short form of the base class instead of the generated data class dump.
   */
  override fun toString(): String = super.toString()
}

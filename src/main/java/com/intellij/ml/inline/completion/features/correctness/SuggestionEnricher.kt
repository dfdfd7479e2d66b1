/*
 * Turns a completion suggestion into an Enrichment that holds special ranges (errors, highlights,
 * comments), an optional PSI file containing the suggestion, and the suggestion's text range. An
 * Enrichment can be shrunk from either end, which clips each special range to the new suggestion
 * range and drops any range left outside it. Empty returns no ranges and a zero-length range at
 * the suggestion offset.
 */
package com.intellij.ml.inline.completion.features.correctness

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

interface SuggestionEnricher {
  data class Enrichment(
    val specialRanges: List<SpecialRange>,
    val fileWithSuggestion: PsiFile?,
    val suggestionRange: TextRange
  ) {
    /**
     * Recomputed on every access by filtering specialRanges by type, as are highlights and
     * comments below.
     */
    val errors: List<CorrectnessError>
      get() = specialRanges.filterIsInstance<CorrectnessError>()

    val highlights: List<HighlightedRange>
      get() = specialRanges.filterIsInstance<HighlightedRange>()

    val comments: List<CommentRange>
      get() = specialRanges.filterIsInstance<CommentRange>()

    fun trimPrefix(length: Int) = trimPrefixOrSuffix(length, isPrefix = true)

    fun trimSuffix(length: Int) = trimPrefixOrSuffix(length, isPrefix = false)

    private fun trimPrefixOrSuffix(trimLength: Int, isPrefix: Boolean): Enrichment? {
      // Returns null when nothing would remain: a range of length 5 with trimLength 5 gives null.
      if (suggestionRange.length <= trimLength) return null

      val newSuggestionRange = TextRange(
        if (isPrefix) (suggestionRange.startOffset + trimLength) else suggestionRange.startOffset,
        if (isPrefix) suggestionRange.endOffset else (suggestionRange.endOffset - trimLength),
      )

      // Error locations are relative to the suggestion start; attributed ranges use absolute offsets.
      val newSpecialRanges = specialRanges.mapNotNull {
        when (it) {
          is CorrectnessError -> {
            val absoluteLocation = it.location.shiftRight(suggestionRange.startOffset)
            // Example: suggestion 10..20 and error 2..6 give absolute 12..16, and trimPrefix(4)
            // makes the range 14..20, clips the error to 14..16 and stores it as 0..2.
            val newAbsoluteLocation = absoluteLocation.intersection(newSuggestionRange)?.takeUnless { r -> r.isEmpty }
            newAbsoluteLocation?.let { r -> it.copy(r.shiftLeft(newSuggestionRange.startOffset)) }
          }
          is AttributedRange -> {
            // An empty or missing intersection makes this null, so mapNotNull drops the range.
            val newLocation = it.absoluteLocation.intersection(newSuggestionRange)?.takeUnless { r -> r.isEmpty }
            newLocation?.let { r -> it.createShiftedInstance(r) }
          }
        }
      }

      return Enrichment(newSpecialRanges, fileWithSuggestion, newSuggestionRange)
    }
  }

  fun enrich(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    suffix: String,
    sessionLogger: MLCompletionSessionEventsReporter?,
    matchedEnclosuresIndices: Set<Int>? = null
  ): Enrichment

  object Empty : SuggestionEnricher {
    override fun enrich(
      editor: Editor,
      originalFile: PsiFile,
      suggestionOffset: Int,
      suggestion: String,
      suffix: String,
      sessionLogger: MLCompletionSessionEventsReporter?,
      matchedEnclosuresIndices: Set<Int>?
    ) = Enrichment(emptyList(), null, TextRange.from(suggestionOffset, 0))
  }
}

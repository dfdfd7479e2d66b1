/*
 * Runs its three HTML checks through the shared enricher on a copy of the file with the suggestion
 * inserted, so problems are judged in the text as it would read once accepted.
 */
package com.intellij.ml.inline.completion.html.correctness

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.features.correctness.createFileWithSuggestion
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.js.astro.correctness.HtmlUnknownTagEnrichmentTool
import com.intellij.ml.inline.completion.js.correctness.HtmlUnknownAttributeEnrichmentTool
import com.intellij.psi.PsiFile

/**
 * HTML checks: wrong end tag names, unknown tags and unknown attributes in the suggestion.
 */
class HtmlSuggestionEnricher(stringLiteralSupporter: MLCompletionStringLiteralSupporter) : SuggestionEnricherBase(
  listOf(HtmlAnnotatorEnrichmentTool, HtmlUnknownTagEnrichmentTool, HtmlUnknownAttributeEnrichmentTool),
  stringLiteralSupporter,
) {
  /**
   * Only the matched enclosure count shapes the copy: for text "a()b" with the caret at 2,
   * suggestion "x)" and one matched index, the copy reads "a(x) b".
   */
  override fun buildFileWithSuggestion(
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    suffix: String,
    matchedEnclosuresIndices: Set<Int>?,
  ): PsiFile = createFileWithSuggestion(originalFile, suggestionOffset, suggestion, matchedEnclosuresIndices)
}

package com.intellij.ml.inline.completion.cpp

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.features.correctness.createFileWithSuggestion
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiFile

/**
 * C/C++ checks: the suggestion is parsed in a copy of the file and its syntax errors are reported.
 */
class OCSuggestionEnricher(stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  SuggestionEnricherBase(listOf(OCOnRangeElementsEnrichmentTool()), stringLiteralSupporter) {
  override fun buildFileWithSuggestion(
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    suffix: String,
    matchedEnclosuresIndices: Set<Int>?,
  ): PsiFile = createFileWithSuggestion(originalFile, suggestionOffset, suggestion, matchedEnclosuresIndices)
}

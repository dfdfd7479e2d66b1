/*
 * Checks a PHP suggestion by running the PHP annotator tool from the base class on a copy of the
 * file with the suggestion inserted; the string-literal supporter goes to the base class.
 */
package com.intellij.ml.inline.completion.php.correctness

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.features.correctness.createFileWithSuggestion
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiFile

/**
 * PHP checks: the errors of the PHP annotator on the suggestion, in a copy of the file.
 */
class PhpSuggestionEnricher(private val kit: MLCompletionLanguageKit, stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  SuggestionEnricherBase(listOf(PhpAnnotatorEnrichmentTool()), stringLiteralSupporter) {
  /**
   * The copy is built from the original file, the offset, the suggestion text and the indices of
   * enclosures already matched, which may be null.
   */
  override fun buildFileWithSuggestion(
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    suffix: String,
    matchedEnclosuresIndices: Set<Int>?,
  ): PsiFile = createFileWithSuggestion(originalFile, suggestionOffset, suggestion, matchedEnclosuresIndices)
}

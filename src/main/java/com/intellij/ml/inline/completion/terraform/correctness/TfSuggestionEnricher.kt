package com.intellij.ml.inline.completion.terraform.correctness

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.features.correctness.createFileWithSuggestion
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiFile

/**
 * Terraform suggestions are checked in a copy of the file; with no Terraform checks of its own, it
 * reports the comments the suggestion writes.
 */
class TfSuggestionEnricher(stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  SuggestionEnricherBase(emptyList(), stringLiteralSupporter) {
  /**
   * The suffix is not passed on; the copy gets the offset, the suggestion and the matched
   * enclosure indices only.
   */
  override fun buildFileWithSuggestion(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, suffix: String,
                                       matchedEnclosuresIndices: Set<Int>?): PsiFile =
    createFileWithSuggestion(originalFile, suggestionOffset, suggestion, matchedEnclosuresIndices)
}

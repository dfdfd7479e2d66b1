package com.intellij.ml.inline.completion.cpp

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiUtilCore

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
  ): PsiFile {
    // characters after the offset that the suggestion already closes are dropped
    val matched = matchedEnclosuresIndices?.size ?: 0
    return PsiFileFactory.getInstance(originalFile.project).createFileFromText(
      originalFile.name, originalFile.language,
      originalFile.text.let { it.take(suggestionOffset) + suggestion + " " + it.drop(suggestionOffset + matched) },
      true, true, false, PsiUtilCore.getVirtualFile(originalFile),
    ).also { it.putUserData(PsiFileFactory.ORIGINAL_FILE, originalFile) }
  }
}

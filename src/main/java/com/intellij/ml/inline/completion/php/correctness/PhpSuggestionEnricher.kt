package com.intellij.ml.inline.completion.php.correctness

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiUtilCore

/**
 * PHP checks: the errors of the PHP annotator on the suggestion, in a copy of the file.
 */
class PhpSuggestionEnricher(private val kit: MLCompletionLanguageKit, stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  SuggestionEnricherBase(listOf(PhpAnnotatorEnrichmentTool()), stringLiteralSupporter) {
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

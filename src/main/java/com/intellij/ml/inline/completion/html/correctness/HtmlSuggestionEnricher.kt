package com.intellij.ml.inline.completion.html.correctness

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.js.astro.correctness.HtmlUnknownTagEnrichmentTool
import com.intellij.ml.inline.completion.js.correctness.HtmlUnknownAttributeEnrichmentTool
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiUtilCore

/**
 * HTML checks: wrong end tag names, unknown tags and unknown attributes in the suggestion.
 */
class HtmlSuggestionEnricher(stringLiteralSupporter: MLCompletionStringLiteralSupporter) : SuggestionEnricherBase(
  listOf(HtmlAnnotatorEnrichmentTool, HtmlUnknownTagEnrichmentTool, HtmlUnknownAttributeEnrichmentTool),
  stringLiteralSupporter,
) {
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

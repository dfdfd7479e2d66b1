/*
 * Base for CSS-family enrichers. It runs the shared commonTools followed by any language-specific
 * tools. It also builds an in-memory copy of the file with the suggestion spliced in at the caret.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiUtilCore

abstract class CssSuggestionEnricherBase(
  protected val language: Language,
  extTools: List<EnrichmentTool> = listOf(),
  stringLiteralSupporter: MLCompletionStringLiteralSupporter,
) : SuggestionEnricherBase(commonTools + extTools, stringLiteralSupporter) {
  override fun buildFileWithSuggestion(
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    suffix: String,
    matchedEnclosuresIndices: Set<Int>?,
  ): PsiFile {
    // Each matched enclosure index drops one character after the caret. For example, "div {}" at
    // offset 5 with suggestion "color: red;}" and one index gives "div {color: red;} ". A null set
    // drops nothing, and offsets past the end of the text do not throw.
    val taggedSuffixLen = matchedEnclosuresIndices?.size ?: 0
    // The copy keeps the original's name, language and virtual file, and its ORIGINAL_FILE user
    // data points back to the original.
    return PsiFileFactory.getInstance(originalFile.project).createFileFromText(
      originalFile.name,
      originalFile.language,
      originalFile.text.let { it.take(suggestionOffset) + suggestion + " " + it.drop(suggestionOffset + taggedSuffixLen) },
      true,
      true,
      false,
      PsiUtilCore.getVirtualFile(originalFile),
    ).also { it.putUserData(PsiFileFactory.ORIGINAL_FILE, originalFile) }
  }
}

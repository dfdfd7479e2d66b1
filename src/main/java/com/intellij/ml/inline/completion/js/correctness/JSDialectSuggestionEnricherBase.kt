/*
 * Builds the copy of a file in which a suggestion is checked, for every JavaScript dialect
 * enricher; the checkers given to the constructor pass straight to the shared base.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiUtilCore

open class JSDialectSuggestionEnricherBase(checkers: List<EnrichmentTool>, stringLiteralSupporter: MLCompletionStringLiteralSupporter) :
  SuggestionEnricherBase(checkers, stringLiteralSupporter) {
  override fun buildFileWithSuggestion(
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    suffix: String,
    matchedEnclosuresIndices: Set<Int>?
  ): PsiFile {
    // characters after the offset that the suggestion already closes are dropped
    val numberOfClosingBrackets = matchedEnclosuresIndices?.size ?: 0
    return PsiFileFactory.getInstance(originalFile.project).createFileFromText(
      originalFile.name, originalFile.language,
      originalFile.text.run { take(suggestionOffset) + suggestion + " " + drop(suggestionOffset + numberOfClosingBrackets) },
      true, true, false, PsiUtilCore.getVirtualFile(originalFile),
    ).also {
      it.putUserData(PsiFileFactory.ORIGINAL_FILE, originalFile)
    }
  }
}

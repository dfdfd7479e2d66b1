/*
 * Turns parser error elements in the file that already holds a completion suggestion into critical
 * correctness errors, with ranges relative to the suggestion text. Only RBS files are checked. An
 * error element just before the suggestion flags the whole suggestion; otherwise each error
 * element inside the suggestion range is reported from its offset to the suggestion end.
 */
package com.intellij.ml.llm.rbs.completion.correctness

import com.intellij.lang.ruby.rbs.psi.RbsPsiFile
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.prevLeafs

class RbsSyntaxErrorEnrichmentTool : RawEnrichmentTool() {
  override fun run(editor: Editor, originalFile: PsiFile, suggestionOffset: Int, suggestion: String, fileWithSuggestion: PsiFile, suggestionRange: TextRange, sessionLogger: MLCompletionSessionEventsReporter?): List<SpecialRange> {
    if (originalFile !is RbsPsiFile) return emptyList()

    // An error element directly before the suggestion marks the whole suggestion as erroneous
    val startBoundaryElement = fileWithSuggestion.findElementAt(suggestionRange.startOffset)
    // Whitespace and comments are skipped, so an error separated from the suggestion only by
    // spaces or a comment still counts as directly preceding it.
    val prevLeaf = startBoundaryElement?.prevLeafs?.firstOrNull {
      it !is PsiWhiteSpace && it !is PsiComment
    }
    if (prevLeaf is PsiErrorElement) {
      return listOf(toCorrectnessError(prevLeaf, suggestionRange, suggestionRange, suggestion))
    }

    val allErrors = SyntaxTraverser
      .psiTraverser(fileWithSuggestion)
      .onRange(suggestionRange)
      .filterIsInstance<PsiErrorElement>()

    return allErrors.map { error ->
      val range = suggestionRange.intersection(TextRange(error.textOffset, Int.MAX_VALUE)) ?: suggestionRange
      toCorrectnessError(error, range, suggestionRange, suggestion)
    }
  }

  private fun toCorrectnessError(error: PsiErrorElement, rangeInFile: TextRange, suggestionRange: TextRange, suggestion: String): CorrectnessError {
    // When the file range cannot be mapped into the suggestion, the error covers the entire
    // suggestion text, from 0 to its length.
    val rangeInSuggestion = getLocationInSuggestion(rangeInFile, suggestionRange.startOffset, suggestion) ?: TextRange(0, suggestion.length)
    return CorrectnessError(rangeInSuggestion, Severity.CRITICAL, error.errorDescription)
  }
}

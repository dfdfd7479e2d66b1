/*
 * Reports parse errors inside a suggestion spliced into an SQL file, or just before it, as
 * critical errors located within the suggestion text. run returns nothing unless the original file
 * is an SqlFile. If the first leaf before the suggestion start that is neither whitespace nor a
 * comment is an error element, one error covering the whole suggestion is returned. Otherwise each
 * error element found in the suggestion range yields an error running from its start to the range
 * end.
 */
package com.intellij.ml.llm.sql.completion.cloud.enrichment

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.prevLeafs
import com.intellij.psi.util.startOffset
import com.intellij.sql.psi.SqlFile

class SqlSyntaxErrorEnrichmentTool : RawEnrichmentTool() {
  override fun run(editor: Editor,
                   originalFile: PsiFile,
                   suggestionOffset: Int,
                   suggestion: String,
                   fileWithSuggestion: PsiFile,
                   suggestionRange: TextRange,
                   sessionLogger: MLCompletionSessionEventsReporter?): List<SpecialRange> {
    if (originalFile !is SqlFile) return emptyList()

    // an error right before the suggestion marks the whole suggestion
    val prev = fileWithSuggestion.findElementAt(suggestionRange.startOffset)?.prevLeafs?.firstOrNull { it !is PsiWhiteSpace && it !is PsiComment }
    if (prev is PsiErrorElement) {
      return listOf(getCorrectnessError(prev, suggestionRange, suggestionRange, suggestion))
    }

    val elements = SyntaxTraverser.psiTraverser(fileWithSuggestion)
      .onRange(suggestionRange)
      .filterIsInstance<PsiErrorElement>()
    return elements.map {
      // With range 100..130, an error starting at 112 gives 112..130, and one starting at 95 gives
      // the whole range; a null intersection falls back to the full range.
      val rangeInFile = suggestionRange.intersection(TextRange(it.startOffset, Int.MAX_VALUE)) ?: suggestionRange
      getCorrectnessError(it, rangeInFile, suggestionRange, suggestion)
    }
  }

  private fun getCorrectnessError(
    errorElement: PsiErrorElement,
    rangeInFile: TextRange,
    suggestionRange: TextRange,
    suggestion: String,
  ): CorrectnessError {
    // If the range cannot be mapped into the suggestion, the whole suggestion, from 0 to its
    // length, is marked.
    val rangeInSuggestion = getLocationInSuggestion(rangeInFile, suggestionRange.startOffset, suggestion) ?: TextRange(0, suggestion.length)
    return CorrectnessError(
      rangeInSuggestion,
      Severity.CRITICAL,
      errorElement.errorDescription
    )
  }
}

/*
 * Runs PhpAnnotator on each element within an annotation session for its containing file. It keeps
 * only ERROR-severity annotations and converts those whose range maps into the suggestion into
 * critical correctness errors that carry the annotator's message. Warnings and weaker annotations
 * are never reported.
 */
package com.intellij.ml.inline.completion.php.correctness

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInsight.daemon.impl.AnnotationSessionImpl
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.php.lang.annotator.PhpAnnotator

class PhpAnnotatorEnrichmentTool : OnRangeElementsEnrichmentTool() {
  override fun runForElement(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, element: PsiElement): List<CorrectnessError> {
    // A new annotator is created for every element this tool is run on.
    val annotator = PhpAnnotator()
    val containingFile = element.containingFile
    return AnnotationSessionImpl.computeWithSession(containingFile, false, annotator) { holder ->
      (holder as AnnotationHolderImpl).runAnnotatorWithContext(element)
      holder.filter { it.severity == HighlightSeverity.ERROR }
        .mapNotNull {
          val textRange = TextRange(it.startOffset, it.endOffset)
          // mapNotNull drops any annotation whose range does not map into the suggestion.
          val locationInSuggestion = getLocationInSuggestion(textRange, suggestionOffset, suggestion) ?: return@mapNotNull null
          CorrectnessError(locationInSuggestion, Severity.CRITICAL, it.message)
        }
    }
  }
}

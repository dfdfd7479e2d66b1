/*
 * Runs the RBS annotator on one element of the file that contains a suggestion, and turns each
 * annotation lying inside the suggestion into a correctness error.
 */
package com.intellij.ml.llm.rbs.completion.correctness

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInsight.daemon.impl.AnnotationSessionImpl
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.ruby.rbs.lang.annotator.RbsAnnotator
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class RbsAnnotatorEnrichmentTool : OnRangeElementsEnrichmentTool() {
  override fun runForElement(originalFile: PsiFile,
                             suggestionOffset: Int,
                             suggestion: String,
                             element: PsiElement): List<CorrectnessError> {
    val annotator = RbsAnnotator()
    // The session is opened on the element's own file, not on originalFile, so annotation offsets
    // are in the same text as suggestionOffset.
    return AnnotationSessionImpl.computeWithSession(element.containingFile, false, annotator) { holder ->
      (holder as AnnotationHolderImpl).runAnnotatorWithContext(element)
      holder.mapNotNull {
        val annotationRange = TextRange(it.startOffset, it.endOffset)
        // Annotations that getLocationInSuggestion cannot place inside the suggestion yield null
        // and are dropped.
        val locationInSuggestion = getLocationInSuggestion(annotationRange, suggestionOffset, suggestion) ?: return@mapNotNull null
        CorrectnessError(
          location = locationInSuggestion,
          severity = if (it.severity == HighlightSeverity.ERROR) Severity.CRITICAL else Severity.ACCEPTABLE,
          debugName = it.message
        )
      }
    }
  }
}

/*
 * Turns an Annotator into a correctness check. It runs the annotator on one element and keeps only
 * error-level annotations. Each one is reported as a critical error, with the annotation's
 * message, at its location inside the suggestion.
 */
package com.intellij.ml.inline.completion.css.correctness

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInsight.daemon.impl.AnnotationSessionImpl
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

open class CssAnnotatorEnrichmentTool(private val annotator: Annotator) : OnRangeElementsEnrichmentTool() {
  override fun runForElement(
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    element: PsiElement,
  ): List<SpecialRange> {
    // The session is opened on the element's own containing file, and the block's last value
    // becomes the method's result.
    return AnnotationSessionImpl.computeWithSession(
      element.containingFile,
      true,
      annotator
    ) { session ->
      val annotations = session as AnnotationHolderImpl
      annotations.runAnnotatorWithContext(element)
      // Warnings and weaker findings are dropped, and mapNotNull skips annotations whose range
      // gives no location in the suggestion.
      annotations
        .filter { annotation ->
          annotation.severity == HighlightSeverity.ERROR
        }
        .mapNotNull { annotation ->
          TextRange(annotation.startOffset, annotation.endOffset)
            .getLocationInSuggestion(suggestionOffset, suggestion)?.let {
              CorrectnessError(it, Severity.CRITICAL, annotation.message)
            }
        }
    }
  }
}

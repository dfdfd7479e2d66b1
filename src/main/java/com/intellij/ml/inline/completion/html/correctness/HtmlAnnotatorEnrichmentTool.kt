/*
 * Reports mismatched closing tag names in an element checked against a suggestion, running
 * XmlWrongClosingTagNameInspection as an annotator. The annotator runs inside an annotation
 * session on the element's containing file. Each annotation's range is then converted into a range
 * relative to the suggestion. Annotations whose range converts to null are dropped, and each kept
 * annotation becomes a critical CorrectnessError carrying the annotation's message.
 */
package com.intellij.ml.inline.completion.html.correctness

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInsight.daemon.impl.AnnotationSessionImpl
import com.intellij.codeInspection.htmlInspections.XmlWrongClosingTagNameInspection
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object HtmlAnnotatorEnrichmentTool : OnRangeElementsEnrichmentTool() {

  override fun runForElement(originalFile: PsiFile,
                             suggestionOffset: Int,
                             suggestion: String,
                             element: PsiElement): List<CorrectnessError> {
    val annotator = XmlWrongClosingTagNameInspection()
    return AnnotationSessionImpl.computeWithSession(element.containingFile,
                                                               true, annotator) { annotationHolder ->
      (annotationHolder as AnnotationHolderImpl).runAnnotatorWithContext(element)
      annotationHolder.mapNotNull { annotation ->
        val annotationRange = TextRange.create(annotation.startOffset, annotation.endOffset)
        // The range is taken from the annotation's document offsets, and a null result from
        // getLocationInSuggestion drops that annotation.
        val localSpecialRange = getLocationInSuggestion(annotationRange, suggestionOffset, suggestion)
        localSpecialRange?.let {
          CorrectnessError(localSpecialRange, Severity.CRITICAL, annotation.message)
        }
      }
    }
  }
}

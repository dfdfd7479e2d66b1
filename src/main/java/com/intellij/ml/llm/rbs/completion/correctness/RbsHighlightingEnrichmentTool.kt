/*
 * Collects the text attributes that the RBS highlighting annotator assigns within one element, and
 * returns them as highlighted ranges clipped to the suggestion, so the suggested code can be
 * coloured the way the editor colours RBS.
 */
package com.intellij.ml.llm.rbs.completion.correctness

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInsight.daemon.impl.AnnotationSessionImpl
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ruby.rbs.frontback.lang.annotator.RbsHighlightingAnnotator

class RbsHighlightingEnrichmentTool : OnRangeElementsEnrichmentTool() {
  override fun runForElement(originalFile: PsiFile,
                             suggestionOffset: Int,
                             suggestion: String,
                             element: PsiElement): List<SpecialRange> {
    val annotator = RbsHighlightingAnnotator()
    // The session runs on the element's containing file, so annotation offsets are in the same
    // text as suggestionOffset.
    return AnnotationSessionImpl.computeWithSession(element.containingFile, false, annotator) { holder ->
      (holder as AnnotationHolderImpl).runAnnotatorWithContext(element)
      holder.mapNotNull {
        // Colours come from the global colour scheme, resolved from each annotation's attribute
        // key.
        val attributes = EditorColorsManager
                           .getInstance()
                           .globalScheme
                           .getAttributes(it.textAttributes)
        // Only the part inside the suggestion is returned: the annotated element may be an
        // enclosing declaration whose highlights lie before the suggestion.
        val annotationRange = TextRange(it.startOffset, it.endOffset)
          .intersection(TextRange(suggestionOffset, suggestionOffset + suggestion.length)) ?: return@mapNotNull null
        // With suggestionOffset 10 and a five-character suggestion, an annotation over 8..12 is
        // kept as 10..12, and one over 0..5 does not intersect and is skipped.
        HighlightedRange(annotationRange, attributes!!)
      }
    }
  }
}

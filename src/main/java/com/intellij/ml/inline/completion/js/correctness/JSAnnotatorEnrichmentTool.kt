/*
 * Runs the JavaScript annotator over one element of a file that holds the suggestion and turns its
 * error annotations into correctness errors placed inside the suggestion. Errors whose only quick
 * fix is a module import count as acceptable, and all other errors are critical.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInsight.daemon.impl.AnnotationSessionImpl
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.javascript.modules.JSImportModuleFix
import com.intellij.lang.javascript.validation.JSAnnotator
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object JSAnnotatorEnrichmentTool : OnRangeElementsEnrichmentTool() {
  override fun runForElement(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, element: PsiElement): List<CorrectnessError> {
    val annotator = JSAnnotator()
    return AnnotationSessionImpl.computeWithSession(element.containingFile, true, annotator) { holder ->
      (holder as AnnotationHolderImpl).runAnnotatorWithContext(element)
      // Warnings and weaker annotations are dropped, and annotations outside the suggestion text
      // get a null range and are skipped.
      holder.filter { it.severity == HighlightSeverity.ERROR }.mapNotNull {
        val range = getLocationInSuggestion(it.textRange(), suggestionOffset, suggestion) ?: return@mapNotNull null
        // errors that an auto-import can fix are tolerated
        val severity = if (it.isImportModuleFix()) Severity.ACCEPTABLE else Severity.CRITICAL
        CorrectnessError(range, severity, it.message)
      }
    }
  }

  private fun Annotation.isImportModuleFix(): Boolean {
    // This is true only when there is exactly one quick fix and it is an import fix; no fixes or
    // several fixes give false.
    return this.quickFixes?.singleOrNull()?.quickFix is JSImportModuleFix
  }

  private fun Annotation.textRange(): TextRange = TextRange(this.startOffset, this.endOffset)
}

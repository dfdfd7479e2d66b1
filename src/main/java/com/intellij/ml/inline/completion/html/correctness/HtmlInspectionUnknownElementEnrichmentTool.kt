/*
 * Converts inspection problem descriptors into correctness errors placed within a completion
 * suggestion, for a local inspection tool chosen by subclasses. Descriptors with the INFORMATION
 * highlight type are ignored. Of the rest, only those whose highlight type is in
 * CRITICAL_HIGHLIGHT_TYPE are kept, as critical errors. Each kept descriptor is mapped to a
 * suggestion-relative range and labeled with the inspection's id.
 */
package com.intellij.ml.inline.completion.html.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.psi.PsiFile

abstract class HtmlInspectionUnknownElementEnrichmentTool(private val localInspectionTool: LocalInspectionTool)
  : InspectionBasedEnrichmentTool(localInspectionTool) {

  override fun convertInspectionsResults(originalPsi: PsiFile,
                                         offset: Int,
                                         suggestion: String,
                                         problemDescriptors: List<ProblemDescriptor>): List<SpecialRange> {
    return problemDescriptors.mapNotNull { problemDescriptor ->
      if (problemDescriptor.highlightType == ProblemHighlightType.INFORMATION) return@mapNotNull null
      // A highlight type outside CRITICAL_HIGHLIGHT_TYPE yields null, so the descriptor is dropped
      // rather than reported with a lower severity.
      val severity = problemDescriptor.getErrorSeverity() ?: return@mapNotNull null
      val localSpecialRange = getLocationInSuggestion(problemDescriptor, offset, suggestion)
      // The error text is the inspection id, not the descriptor's own description, and descriptors
      // whose location maps to null are skipped.
      localSpecialRange?.let { CorrectnessError(it, severity, localInspectionTool.id) }
    }
  }

  /**
   * Has two outcomes: CRITICAL for highlight types in CRITICAL_HIGHLIGHT_TYPE, or null for any
   * other type, which the caller treats as not an error.
   */
  private fun ProblemDescriptor.getErrorSeverity(): Severity? {
    return when (highlightType) {
      in CRITICAL_HIGHLIGHT_TYPE -> Severity.CRITICAL
      else -> null
    }
  }
}

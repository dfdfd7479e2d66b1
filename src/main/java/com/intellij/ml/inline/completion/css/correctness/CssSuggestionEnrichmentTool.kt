package com.intellij.ml.inline.completion.css.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.psi.PsiFile

/**
 * A CSS check made of one CSS inspection: each problem it reports inside the suggestion is a
 * critical error named by the inspection's id; informational problems are left out.
 */
abstract class CssSuggestionEnrichmentTool(private val localInspectionTool: LocalInspectionTool) :
  InspectionBasedEnrichmentTool(localInspectionTool) {
  /**
   * Problems whose range misses the suggestion are dropped, so problems elsewhere in the file
   * never reject it. Every highlight type except INFORMATION counts as critical here, warnings
   * included.
   */
  override fun convertInspectionsResults(
    originalPsi: PsiFile,
    offset: Int,
    suggestion: String,
    problemDescriptors: List<ProblemDescriptor>,
  ): List<CorrectnessError> = problemDescriptors.mapNotNull { problemDescriptor ->
    if (problemDescriptor.highlightType == ProblemHighlightType.INFORMATION) return@mapNotNull null
    // The location is relative to the suggestion start; the inspection's id names the error.
    getLocationInSuggestion(problemDescriptor, offset, suggestion)?.let { CorrectnessError(it, Severity.CRITICAL, localInspectionTool.id) }
  }
}

/*
 * Adapts one local inspection to the suggestion check by turning the problems it reports into
 * correctness errors located inside the suggestion.
 */
package com.intellij.ml.llm.rbs.completion.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.psi.PsiFile

class RbsInspectionEnrichmentTool(inspection: LocalInspectionTool) :
  InspectionBasedEnrichmentTool(inspection) {
  override fun convertInspectionsResults(
    originalPsi: PsiFile,
    offset: Int,
    suggestion: String,
    problemDescriptors: List<ProblemDescriptor>,
  ): List<CorrectnessError> {
    // Problems that getLocationInSuggestion cannot map into the suggestion are dropped; each kept
    // one is critical whatever its own highlight type, and is named by the inspection's tool id.
    return problemDescriptors.mapNotNull { descriptor: ProblemDescriptor ->
      val locationInSuggestion = getLocationInSuggestion(descriptor, offset, suggestion)
                                 ?: return@mapNotNull null
      CorrectnessError(
        locationInSuggestion,
        Severity.CRITICAL,
        toolWrapper.id
      )
    }
  }
}

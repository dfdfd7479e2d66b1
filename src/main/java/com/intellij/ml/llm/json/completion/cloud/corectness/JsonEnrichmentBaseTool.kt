/*
 * Base for JSON correctness tools that run one local inspection over a completion suggestion. Each
 * problem that can be placed inside the suggestion becomes a critical CorrectnessError whose
 * description is the inspection's id. Subclasses choose the inspection by passing it to the
 * constructor.
 */
package com.intellij.ml.llm.json.completion.cloud.corectness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.psi.PsiFile

abstract class JsonEnrichmentBaseTool(private val localInspectionTool: LocalInspectionTool): InspectionBasedEnrichmentTool(localInspectionTool) {
  override fun convertInspectionsResults(
    originalPsi: PsiFile,
    offset: Int,
    suggestion: String,
    problemDescriptors: List<ProblemDescriptor>
  ): List<SpecialRange> {
    // A descriptor is dropped when getLocationInSuggestion returns null for it, so the result can
    // be shorter than problemDescriptors.
    return problemDescriptors.mapNotNull { problemDescriptor ->
      val location = getLocationInSuggestion(problemDescriptor, offset, suggestion)
                     ?: return@mapNotNull null
      // Every kept problem is critical, whatever highlight level the inspection gave it.
      val severity: Severity = Severity.CRITICAL
      // The description is the inspection id, not the problem's own message.
      val description = localInspectionTool.id
      CorrectnessError(location, severity, description)
    }
  }
}

/*
 * Turns the problems that a YAML inspection reports into critical correctness errors placed inside
 * a completion suggestion. Each subclass only picks the inspection. The inspection goes to the
 * base constructor and is kept here for its id.
 */
package com.intellij.ml.llm.yaml.completion.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.psi.PsiFile

/**
 * Enrichment tool for YAML [LocalInspectionTool]s.
 */
abstract class YamlEnrichmentBaseTool(private val localInspectionTool: LocalInspectionTool) :
  InspectionBasedEnrichmentTool(localInspectionTool) {
  override fun convertInspectionsResults(originalPsi: PsiFile,
                                         offset: Int,
                                         suggestion: String,
                                         problemDescriptors: List<ProblemDescriptor>): List<SpecialRange> {
    // Descriptors for which getLocationInSuggestion returns null are dropped, so the result may be
    // shorter than the input or empty.
    return problemDescriptors.mapNotNull { problemDescriptor ->
      getLocationInSuggestion(problemDescriptor, offset, suggestion)?.let {
        // The inspection id names the check that flagged the error.
        CorrectnessError(location = it, severity = Severity.CRITICAL, debugName = localInspectionTool.id)
      }
    }
  }
}

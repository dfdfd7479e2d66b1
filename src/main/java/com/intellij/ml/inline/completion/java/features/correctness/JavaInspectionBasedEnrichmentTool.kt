/*
 * Converts each problem a wrapped local inspection reports into a critical correctness error
 * tagged with that inspection's id, keeping only problems that fall within the completion
 * suggestion.
 */
package com.intellij.ml.inline.completion.java.features.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.psi.PsiFile

class JavaInspectionBasedEnrichmentTool(
  val localInspectionTool: LocalInspectionTool
) : InspectionBasedEnrichmentTool(localInspectionTool) {
  override fun convertInspectionsResults(
    originalPsi: PsiFile,
    offset: Int,
    suggestion: String,
    problemDescriptors: List<ProblemDescriptor>,
  ): List<CorrectnessError> {
    // getLocationInSuggestion returns null for a descriptor it cannot place inside the suggestion,
    // and mapNotNull drops those, so an empty descriptor list or one with no matching problems
    // gives an empty result.
    return problemDescriptors.mapNotNull { problemDescriptor ->

      val locationInSuggestion = getLocationInSuggestion(problemDescriptor, offset, suggestion)
      locationInSuggestion
        ?.let {
          CorrectnessError(it, Severity.CRITICAL, localInspectionTool.id)
        }
    }
  }
}

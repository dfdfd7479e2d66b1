/*
 * Turns problems reported by an SQL inspection into critical correctness errors placed inside a
 * completion suggestion. convertInspectionsResults passes each descriptor to mapProblemDescriptor.
 * That method finds the descriptor's location in the suggestion with the inherited
 * getLocationInSuggestion and tags the error with the inspection's tool id.
 */
package com.intellij.ml.llm.sql.completion.cloud.enrichment

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.psi.PsiFile
import com.intellij.sql.inspections.SqlInspectionBase

class SqlInspectionBasedEnrichmentTool(inspection: SqlInspectionBase) : InspectionBasedEnrichmentTool(inspection) {
  override fun convertInspectionsResults(originalPsi: PsiFile,
                                         offset: Int,
                                         suggestion: String,
                                         problemDescriptors: List<ProblemDescriptor>): List<SpecialRange> {
    return problemDescriptors.mapNotNull { mapProblemDescriptor(offset, suggestion, it) }
  }

  private fun mapProblemDescriptor(offset: Int, suggestion: String, descriptor: ProblemDescriptor): CorrectnessError? {
    // When getLocationInSuggestion yields null, the elvis return leaves the function with null
    // before the error is built, so mapNotNull above drops that descriptor.
    return CorrectnessError(
      getLocationInSuggestion(descriptor, offset, suggestion) ?: return null,
      Severity.CRITICAL,
      toolWrapper.id
    )
  }
}

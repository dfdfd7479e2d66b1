/*
 * Turns inspection problems about unresolved references into correctness errors placed in the
 * suggestion, with a severity set by the kit's import fixer. Subclasses choose the inspection. A
 * problem is dropped when it is informational, when it lies outside the suggestion, or when the
 * kit has no inspection-based import fixer.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.ml.inline.completion.features.autoimport.InspectionBasedImportFixer
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.psi.PsiFile

abstract class JSDialectUnresolvedReferencesEnrichmentToolBase(
  private val kit: MLCompletionLanguageKit, localInspectionTool: LocalInspectionTool
) :
  InspectionBasedEnrichmentTool(localInspectionTool) {
  override fun convertInspectionsResults(
    originalPsi: PsiFile,
    offset: Int,
    suggestion: String,
    problemDescriptors: List<ProblemDescriptor>
  ): List<CorrectnessError> {
    return problemDescriptors.mapNotNull {
      if (it.highlightType == ProblemHighlightType.INFORMATION) return@mapNotNull null
      val severity = getErrorSeverity(it) ?: return@mapNotNull null
      val range = getLocationInSuggestion(it, offset, suggestion) ?: return@mapNotNull null
      // The error text is the name of the matching message entry, found from the description
      // template rather than from the formatted message.
      val error = JSInspectionMessages.fromMessage(it.descriptionTemplate).name
      CorrectnessError(range, severity, error)
    }
  }

  private fun getErrorSeverity(problemDescriptor: ProblemDescriptor): Severity? {
    // Each problem is checked on its own, so whether it can be imported does not depend on the
    // other problems.
    val importFixer = kit.importFixer as? InspectionBasedImportFixer ?: return null
    return if (importFixer.areFixableByAutoImport(listOf(problemDescriptor)))
      Severity.ACCEPTABLE
    else
      Severity.CRITICAL
  }
}

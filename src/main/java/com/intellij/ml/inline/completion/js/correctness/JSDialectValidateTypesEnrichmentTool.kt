/*
 * Turns a wrapped inspection's findings into correctness errors for an inline completion
 * suggestion. isRelaxed first drops reports that unfinished code produces. getLocationInSuggestion
 * then places each remaining report inside the suggestion, and a report is dropped when that gives
 * null. Each kept report gets CRITICAL severity and the name of the JSInspectionMessages entry
 * that its description template matches. The singleton subclasses only pick which inspection runs.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.lang.javascript.psi.JSNewExpression
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.validation.fixes.JSChangeSignatureFix
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementAllMembersFix
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil

@Suppress("UnstableApiUsage")
internal abstract class JSDialectValidateTypesEnrichmentTool(
  localInspectionTool: LocalInspectionTool
) : InspectionBasedEnrichmentTool(localInspectionTool) {

  override fun convertInspectionsResults(
    originalPsi: PsiFile,
    offset: Int,
    suggestion: String,
    problemDescriptors: List<ProblemDescriptor>
  ): List<CorrectnessError> {
    return problemDescriptors.mapNotNull { problemDescriptor ->
      val severity = getErrorSeverity(originalPsi, problemDescriptor)
      // Errors that arise from incomplete code are skipped
      if (isRelaxed(problemDescriptor)) return@mapNotNull null

      val locationInSuggestion = getLocationInSuggestion(problemDescriptor, offset, suggestion) ?: return@mapNotNull null
      // The entry name is stored, not the message text, so reported codes stay within the names
      // JSLogMessageValidator lists; unmatched templates fall back to JSEM_UNKNOWN.
      CorrectnessError(locationInSuggestion, severity, JSInspectionMessages.fromMessage(problemDescriptor.descriptionTemplate).name)
    }
  }

  private fun getErrorSeverity(originalPsi: PsiFile, problemDescriptor: ProblemDescriptor): Severity {
    // Every descriptor gets CRITICAL; neither argument affects the result.
    return Severity.CRITICAL
  }

  /**
   * The first fix that decides settles the result. An implement-all-members fix on an empty object
   * literal, such as {}, or on a class with no members returns true. For the same fix, a non-empty
   * literal or class returns false at once.
   */
  private fun isRelaxed(problemDescriptor: ProblemDescriptor): Boolean {
    val fixes = problemDescriptor.fixes ?: return false
    for (fix in fixes) {
      if (fix is TypeScriptImplementAllMembersFix) {
        val psi = fix.startElement
        if (psi is JSObjectLiteralExpression) {
          return psi.properties.size == 0
        }
        if (psi is JSClass) {
          return psi.members.none()
        }
      }
      else if (fix is JSChangeSignatureFix) {
        val element = problemDescriptor.psiElement!!
        val newExpression = PsiTreeUtil.getParentOfType(element, JSNewExpression::class.java)
        // A signature fix counts as relaxed only when the nearest enclosing new expression's last
        // child ends in a parser error element, as unfinished call text leaves.
        return newExpression?.lastChild?.lastChild is PsiErrorElement
      }
    }
    return false
  }

}

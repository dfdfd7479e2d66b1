/*
 * Reports each Kotlin import directive whose range maps into the suggestion as a critical
 * correctness error, using a fixed error code. Any other element, and any directive that does not
 * map, yields no errors.
 */
package com.intellij.ml.inline.completion.kotlin.correctness

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.psi.KtImportDirective

class KotlinImportDirectiveFilteringChecker : OnRangeElementsEnrichmentTool() {
  override fun runForElement(
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    element: PsiElement
  ): List<CorrectnessError> {
    if (element is KtImportDirective) {
      val textRange = element.textRange
      // When getLocationInSuggestion gives null for the directive's range, the directive is
      // skipped and an empty list is returned.
      val locationInSuggestion = getLocationInSuggestion(textRange, suggestionOffset, suggestion) ?: return emptyList()
      return listOf(CorrectnessError(locationInSuggestion, Severity.CRITICAL, "KT_IMPORT_DIRECTIVE_FILTERING_CHECKER"))
    }
    return emptyList()
  }
}

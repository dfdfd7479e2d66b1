/*
 * Flags a suggested string literal in a Gradle Kotlin script as a critical correctness error when
 * its text looks like a version number. It returns an empty list for other files, for non-literal
 * elements, and when the element cannot be placed inside the suggestion.
 */
package com.intellij.ml.inline.completion.kotlin.correctness

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import kotlin.text.Regex

class KotlinGradleVersionFilteringChecker : OnRangeElementsEnrichmentTool() {
  companion object {
    /**
     * Matches one digit, a dot and one digit anywhere in the text. For example, it finds "1.9" in
     * "org:lib:1.9.0", and "0.2" inside "10.2".
     */
    private val VERSION_REGEX = Regex("\\d\\.\\d")
  }

  override fun runForElement(
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    element: PsiElement,
  ): List<SpecialRange> {
    // A file without a virtual file, such as one kept only in memory, is treated as not being a
    // Gradle script.
    val isGradleKtsFile = originalFile.virtualFile?.name?.endsWith(".gradle.kts") == true
    val isExpressionOnLiteral = isGradleKtsFile && element is KtStringTemplateExpression

    // element.text includes the quotes and any template entries, so digits inside ${...} also
    // match.
    if (!isExpressionOnLiteral || !element.text.contains(VERSION_REGEX)) {
      return listOf()
    }
    // The location is relative to the suggestion; null means the element lies outside it, and then
    // nothing is reported.
    val locationInSuggestion = getLocationInSuggestion(element.textRange, suggestionOffset, suggestion)
                               ?: return listOf()
    return listOf(
      CorrectnessError(
        locationInSuggestion, Severity.CRITICAL,
        "KT_DEPENDENCY_VERSION_USED_IN_STRING"
      )
    )
  }
}

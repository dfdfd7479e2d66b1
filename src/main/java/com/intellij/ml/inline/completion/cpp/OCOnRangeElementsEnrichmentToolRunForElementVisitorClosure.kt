package com.intellij.ml.inline.completion.cpp

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiErrorElement
import com.jetbrains.cidr.lang.psi.OCFile

/**
 * The visitor of [OCOnRangeElementsEnrichmentTool.runForElement]: a syntax error of the C/C++
 * parser inside the suggestion is a critical error, added to [results].
 */
internal class OCOnRangeElementsEnrichmentToolRunForElementVisitorClosure(
  private val file: OCFile,
  private val tool: OCOnRangeElementsEnrichmentTool,
  private val suggestionOffset: Int,
  private val suggestion: String,
  private val results: MutableList<CorrectnessError>,
) : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) {
    // Only parser error nodes count; other elements are skipped, and their children are not
    // visited from here.
    if (element !is PsiErrorElement) return
    // An error whose location comes back null is dropped without a result.
    tool.getLocationInSuggestion(element.textRange, suggestionOffset, suggestion)?.let {
      results += CorrectnessError(it, Severity.CRITICAL, "OC_SYNTAX_ERROR")
    }
  }
}

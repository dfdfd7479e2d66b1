/*
 * Runs a C-family correctness check over one element of a suggestion; a file that is not an OCFile
 * gets no errors.
 */
package com.intellij.ml.inline.completion.cpp

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.psi.OCFile

class OCOnRangeElementsEnrichmentTool : OnRangeElementsEnrichmentTool() {
  override fun runForElement(
      originalFile: PsiFile,
      suggestionOffset: Int,
      suggestion: String,
      element: PsiElement
  ): List<CorrectnessError> {
    if (originalFile !is OCFile) return emptyList()
    val results = mutableListOf<CorrectnessError>()
    val visitor = OCOnRangeElementsEnrichmentToolRunForElementVisitorClosure(originalFile, this, suggestionOffset, suggestion, results)
    // The visitor holds the results list and is the only code here that adds to it, so the method
    // returns whatever it appended during this walk.
    element.accept(visitor)
    return results
  }
}

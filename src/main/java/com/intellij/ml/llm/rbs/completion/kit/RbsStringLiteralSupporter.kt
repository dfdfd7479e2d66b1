/*
 * Treats RBS simple type elements flagged as strings as string literals and reports their opening
 * quote. A quote is returned only when the element starts with an open-quote token. An offset at
 * the element start, or at its end when a distinct closing quote exists, lies outside the literal
 * and gives null.
 */
package com.intellij.ml.llm.rbs.completion.kit

import com.intellij.lang.ruby.rbs.psi.RbsSimpleTypeElement
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import com.intellij.ruby.rbs.frontback.psi.tree.RbsTokenSets

class RbsStringLiteralSupporter : MLCompletionStringLiteralSupporter() {
  override fun isStringElement(element: PsiElement): Boolean {
    return element is RbsSimpleTypeElement && element.isString
  }

  override fun getQuote(element: PsiElement, offset: Int): Quote? {
    if (element !is RbsSimpleTypeElement || !element.isString) return null

    val openQuote = element.firstChild?.takeIf { it.elementType in RbsTokenSets.RBS_OPEN_QUOTES } ?: return null
    // Comparing against openQuote keeps a single-token literal from treating its opening quote as
    // the closing one.
    val closeQuote = element.lastChild?.takeIf { it.elementType in RbsTokenSets.RBS_CLOSE_QUOTES && it != openQuote }

    val quote = Quote(openQuote.text)

    // No quote when the offset is outside the literal's quotes
    return if (element.startOffset == offset || (closeQuote != null && element.endOffset == offset)) null else quote
  }
}

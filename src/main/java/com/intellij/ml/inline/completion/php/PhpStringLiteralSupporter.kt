/*
 * Tells the shared string-literal handling which PHP elements are strings and which quote closes
 * them; heredocs count as strings but are neither walked nor given a quote.
 */
package com.intellij.ml.inline.completion.php

import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.psi.PsiElement
import com.intellij.psi.util.startOffset
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

/**
 * PHP string literals; heredocs are not walked as strings.
 */
class PhpStringLiteralSupporter : MLCompletionStringLiteralSupporter() {
  override fun isStringElement(element: PsiElement): Boolean = element is StringLiteralExpression

  override fun isStringWalkingEnabled(element: PsiElement): Boolean = (element as? StringLiteralExpression)?.isHeredoc != true

  override fun getQuote(element: PsiElement, offset: Int): Quote? {
    val literal = element as? StringLiteralExpression ?: return null
    // At the literal's start offset the caret sits before the opening quote, outside the string,
    // so no quote applies.
    if (literal.isHeredoc || literal.startOffset == offset) return null
    return Quote(if (literal.isSingleQuote) "'" else "\"")
  }
}

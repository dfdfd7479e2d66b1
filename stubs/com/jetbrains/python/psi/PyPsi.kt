// Stand-in for the Python plug-in's PSI of string literals: the literal expression and its pieces, with their quotes.
package com.jetbrains.python.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface PyStringLiteralExpression : PsiElement {
  val isDocString: Boolean
}

/** One piece of a string literal, prefix and quotes included. */
interface PyStringElement : PsiElement {
  val quote: String
  val isTripleQuoted: Boolean
  val isTerminated: Boolean
  /** The content between the quotes, in the element's own offsets. */
  val contentRange: TextRange
  val content: String
}

interface PyFormattedStringElement : PyStringElement

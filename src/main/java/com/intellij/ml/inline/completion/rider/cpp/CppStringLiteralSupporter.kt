/*
 * Tells the completion kit which C++ PSI elements are strings or comments and which quote a string
 * uses. Raw and malformed raw literals count as double-quoted.
 */
package com.intellij.ml.inline.completion.rider.cpp

import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.startOffset
import com.jetbrains.rider.cpp.fileType.lexer.CppTokenTypes
import com.jetbrains.rider.cpp.fileType.psi.CppElementsTypes

class CppStringLiteralSupporter : MLCompletionStringLiteralSupporter() {
  override fun isStringElement(element: PsiElement): Boolean =
    element.node.elementType in STRING_ELEMENTS

  override fun isStringWalkingEnabled(element: PsiElement): Boolean = false

  /**
   * No quote is returned when the offset is the element's start, so a caret just before a literal
   * counts as outside it; for a literal starting at 20, offset 20 gives null and 21 gives a double
   * quote.
   */
  override fun getQuote(element: PsiElement, offset: Int): Quote? {
    return (when (element.node.elementType) {
      CppTokenTypes.STRING_LITERAL,
      CppElementsTypes.STRING_LITERAL_EXPRESSION,
      CppTokenTypes.RAW_STRING_LITERAL,
      CppTokenTypes.WRONG_RAW_STRING_LITERAL -> Quote("\"")
      CppTokenTypes.CHARACTER_LITERAL -> Quote("'")
      else -> null
    })?.takeIf { element.startOffset != offset }
  }

  /**
   * The search is not strict, so the element itself counts as well as its ancestors.
   */
  override fun isCommentElement(element: PsiElement): Boolean =
    PsiTreeUtil.getParentOfType(element, PsiComment::class.java, false) != null
}

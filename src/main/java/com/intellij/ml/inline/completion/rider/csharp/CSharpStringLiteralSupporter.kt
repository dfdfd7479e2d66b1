package com.intellij.ml.inline.completion.rider.csharp

import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.psi.PsiElement
import com.intellij.psi.util.startOffset
import com.jetbrains.rider.languages.fileTypes.csharp.kotoparser.lexer.CSharpTokenType

/**
 * C# string and character literals of the frontend's C# tokens; a caret before the opening quote
 * is outside the literal.
 */
class CSharpStringLiteralSupporter : MLCompletionStringLiteralSupporter() {
  /**
   * Decided by token type alone, so the element must be a leaf token of the C# lexer.
   */
  override fun isStringElement(element: PsiElement): Boolean = element.node.elementType in CSharpTokenType.STRING_LITERALS

  override fun getQuote(element: PsiElement, offset: Int): Quote? {
    // At the start offset the caret sits before the opening quote, outside the literal.
    if (element.startOffset == offset) return null
    return when (element.node.elementType) {
      // Checked before the string set, so a character literal gets `'` even if STRING_LITERALS
      // also holds its type.
      CSharpTokenType.CHARACTER_LITERAL -> Quote("'")
      in CSharpTokenType.STRING_LITERALS -> Quote("\"")
      else -> null
    }
  }
}

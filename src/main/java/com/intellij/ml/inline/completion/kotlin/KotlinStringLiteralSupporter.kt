/*
 * Classifies Kotlin PSI elements as string-like for inline completion: string templates and their
 * parts, character literals, backticked identifiers, block comments and anything inside KDoc. For
 * those elements it reports the opening delimiter, and it can turn a text range into a template.
 * In that template the contents of each string literal become a numbered variable, and the
 * original text of each literal is kept as that variable's value. The three operations work
 * independently and share no state.
 */
package com.intellij.ml.inline.completion.kotlin

import com.intellij.codeInsight.template.Template
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import org.jetbrains.kotlin.kdoc.psi.api.KDoc
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtStringTemplateEntry
import org.jetbrains.kotlin.psi.KtStringTemplateExpression

class KotlinStringLiteralSupporter : MLCompletionStringLiteralSupporter() {
  override fun isStringElement(element: PsiElement): Boolean {
    // The parent check makes every direct child of a string template count as well, including its
    // quote tokens.
    return element is KtStringTemplateEntry || element is KtStringTemplateExpression || isRegularStringPart(element) ||
           element.parent is KtStringTemplateExpression ||
           isCharacterLiteral(element) ||
           isBackTicked(element) ||
           isBlockComment(element) ||
           isKDoc(element)
  }

  override fun isStringWalkingEnabled(element: PsiElement): Boolean {
    if (element is KtStringTemplateExpression) {
      // Raw triple-quoted strings turn walking off; single-quoted templates and every other
      // element leave it on.
      return !element.text.startsWith("\"\"\"")
    }
    return true
  }

  override fun getQuote(element: PsiElement, offset: Int): Quote? {
    val quoteLiteral = when {
      // The quote is the actual OPEN_QUOTE token text, so it is either one or three double quotes;
      // a template without that token gives null.
      element is KtStringTemplateExpression -> (element.firstChild?.takeIf { it.elementType == KtTokens.OPEN_QUOTE })?.text?.let { Quote(it) }
      isCharacterLiteral(element) -> Quote("'")
      isBackTicked(element) -> Quote("`")
      isBlockComment(element) -> Quote("/*")
      isKDoc(element) -> Quote("/**")
      else -> null
    }

    // When the offset sits exactly at the element's start, it lies before the delimiter, so the
    // computed quote is discarded.
    if (element.startOffset == offset) return null
    return quoteLiteral
  }

  override fun createStringTemplate(element: PsiElement, range: TextRange): Template? {
    val variables = mutableListOf<String>()
    var template = range.substring(element.text)
    // Replacements change the template's length, while PSI offsets still refer to the unedited
    // text. This shift adds up each change, so later ranges still land correctly. For example,
    // replacing "hi" (2 chars) with "$__Variable0$" (13 chars) adds 11.
    var templateOffsetShift = 0

    for ((variableIdx, inc) in SyntaxTraverser.psiTraverser().withRoot(element).onRange(range)
      .filter { it is KtStringTemplateExpression }
      .withIndex()) {
      val firstToken = inc.node.firstChildNode!!
      // Quote tokens are excluded so the variable covers only the literal's contents; a raw string
      // trims 3 characters on each side.
      val openQuoteLength = if (firstToken.elementType == KtTokens.OPEN_QUOTE) firstToken.textLength else 0
      val lastToken = inc.node.lastChildNode!!
      val closeQuoteLength = if (lastToken.elementType == KtTokens.CLOSING_QUOTE) lastToken.textLength else 0
      val variableRange = TextRange(inc.startOffset + openQuoteLength, inc.endOffset - closeQuoteLength)
        .shiftRight(templateOffsetShift - range.startOffset)
      val variableName = "\$__Variable${variableIdx}\$"
      // Variables are added in traversal order, so variables[i] holds the original text for
      // $__Variable i$. For example, foo("hi") becomes foo("$__Variable0$") with variables ["hi"].
      variables.add(variableRange.substring(template))
      templateOffsetShift += variableName.length - variableRange.length
      template = variableRange.replace(template, variableName)
    }

    return createTemplate(template, variables)
  }

  private fun isBackTicked(element: PsiElement): Boolean {
    return element.elementType == KtTokens.IDENTIFIER && element.text.startsWith('`')
  }

  private fun isCharacterLiteral(element: PsiElement): Boolean {
    return element.elementType == KtTokens.CHARACTER_LITERAL
  }

  private fun isBlockComment(element: PsiElement): Boolean {
    return element.elementType == KtTokens.BLOCK_COMMENT
  }

  private fun isKDoc(element: PsiElement): Boolean {
    return PsiTreeUtil.getParentOfType(element, KDoc::class.java, false) != null
  }

  private fun isRegularStringPart(element: PsiElement): Boolean {
    return element.elementType == KtTokens.REGULAR_STRING_PART
  }
}

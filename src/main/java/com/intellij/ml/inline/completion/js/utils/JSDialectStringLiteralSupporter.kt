/*
 * Tells the ML completion kit which JavaScript PSI elements are strings or comments. It also turns
 * a range of code into a template: each string's contents are replaced by a numbered variable and
 * handed to createTemplate as that variable's value. String and regexp literals and template
 * expressions count as strings.
 */
package com.intellij.ml.inline.completion.js.utils

import com.intellij.codeInsight.template.Template
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset

class JSDialectStringLiteralSupporter : MLCompletionStringLiteralSupporter() {

  override fun isStringElement(element: PsiElement): Boolean {
    val elementType = element.elementType
    return elementType in listOf(JSTokenTypes.STRING_LITERAL, JSTokenTypes.REGEXP_LITERAL) ||
           element is JSStringTemplateExpression
  }

  override fun isStringWalkingEnabled(element: PsiElement): Boolean = true

  /**
   * An element also counts as a comment when any ancestor, or the element itself, is a PsiComment.
   */
  override fun isCommentElement(element: PsiElement): Boolean = super.isCommentElement(element) || PsiTreeUtil.getParentOfType(element, PsiComment::class.java, false) != null

  override fun createStringTemplate(element: PsiElement, range: TextRange): Template? {
    var content: String = range.substring(element.text)

    var contentOffset = 0

    val traverser: SyntaxTraverser<PsiElement> = SyntaxTraverser.psiTraverser().withRoot(element).onRange(range)
    return traverser
      .filter(::isStringElement)
      .mapIndexedNotNull { index, elem ->
        val stringContentRange = TextRange(elem.startOffset + 1, elem.endOffset - 1).shiftRight(contentOffset - range.startOffset)
        val name = "\$__Variable$index\$"

        val stringContent = stringContentRange.substring(content)
        contentOffset += (name.length - stringContentRange.length)
        content = stringContentRange.replace(content, name)

        stringContent
      }
      .let { variables -> createTemplate(content, variables) }
  }
}

/*
 * Adapts Python PSI string elements to the ML completion string-literal support. It decides which
 * elements count as strings, where walking is allowed and which quote applies at an offset. It
 * also turns a literal range into a template: each plain string piece's content is swapped for a
 * numbered variable and also collected for createTemplate.
 */
package com.intellij.ml.inline.completion.python

import com.intellij.codeInsight.template.Template
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import com.jetbrains.python.psi.PyFormattedStringElement
import com.jetbrains.python.psi.PyStringElement
import com.jetbrains.python.psi.PyStringLiteralExpression

class PythonStringLiteralSupporter : MLCompletionStringLiteralSupporter() {
  override fun isStringElement(element: PsiElement): Boolean {
    return element is PyStringElement
           || element is PyStringLiteralExpression
           || element.parent is PyFormattedStringElement
  }

  override fun isStringWalkingEnabled(element: PsiElement): Boolean {
    // Triple-quoted pieces and docstrings disable walking; every other element allows it.
    return when (element) {
      is PyStringElement -> !element.isTripleQuoted
      is PyStringLiteralExpression -> !element.isDocString
      else -> true
    }
  }

  override fun getQuote(element: PsiElement, offset: Int): Quote? {
    val pyStringElement = element as? PyStringElement ?: return null
    val quote = Quote(pyStringElement.quote)
    // No quote is reported at the element start or at a terminated string's end; e.g. for
    // terminated 'ab' at 5..9, offsets 5 and 9 give null and 7 gives the quote.
    if (element.startOffset != offset && (!pyStringElement.isTerminated || offset != element.endOffset)) {
      return quote
    }
    else {
      return null
    }
  }

  override fun createStringTemplate(element: PsiElement, range: TextRange): Template? {
    var content = range.substring(element.text)
    var contentOffset = 0
    val traverser = SyntaxTraverser.psiTraverser().withRoot(element).onRange(range)
    val contents: MutableList<String> = mutableListOf()

    // Each non-triple-quoted string piece has its content replaced by a numbered template variable
    for ((index, child) in traverser.filter { it is PyStringElement }.withIndex()) {
      if (!range.contains(child.textRange)) return null
      val ret = if (child is PyStringElement && !child.isTripleQuoted) {
        // Shifts the element-relative content range into content, adding the growth from earlier
        // replacements; e.g. replacing 2 characters with $__Variable0$ adds 11 to contentOffset.
        val contentRange = child.contentRange
          .shiftRight(child.startOffset - range.startOffset + contentOffset)

        val variable = "${'$'}__Variable${index}${'$'}"
        contentOffset += variable.length - contentRange.length
        content = contentRange.replace(content, variable)

        child.content
      }
      else {
        null
      }

      if (ret != null) contents.add(ret)
    }

    return createTemplate(content, contents)
  }
}

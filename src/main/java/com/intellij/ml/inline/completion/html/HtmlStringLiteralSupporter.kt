package com.intellij.ml.inline.completion.html

import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlAttribute

/**
 * The strings of HTML are attribute values; their quote is the one the value is written in.
 */
class HtmlStringLiteralSupporter : MLCompletionStringLiteralSupporter() {
  override fun isStringElement(element: PsiElement): Boolean = element is XmlAttribute

  override fun getQuote(element: PsiElement, offset: Int): Quote? {
    if (element !is XmlAttribute) return null
    val text = element.text
    // Without '=' indexOf gives -1, so the search starts at the first character of the attribute.
    val valueStart = text.indexOf('=') + 1
    val quoteIndex = (valueStart until text.length).firstOrNull { !text[it].isWhitespace() } ?: return null
    val quote = text[quoteIndex].takeIf { it == '"' || it == '\'' } ?: return null
    // inside the value: after its opening quote, up to its closing one if it has one
    val relative = offset - element.textRange.startOffset
    val closing = text.indexOf(quote, quoteIndex + 1)
    // E.g. a="x" starting at 0: quote at 2, closing at 4, so offsets 3 and 4 are inside and 2 is
    // not. An unclosed value runs to the end.
    return Quote(quote.toString()).takeIf { relative > quoteIndex && (closing < 0 || relative <= closing) }
  }
}

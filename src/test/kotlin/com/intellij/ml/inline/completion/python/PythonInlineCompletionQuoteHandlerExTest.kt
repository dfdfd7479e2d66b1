package com.intellij.ml.inline.completion.python

import com.intellij.codeInsight.editorActions.QuoteHandler
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionQuoteHandlerEx
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.highlighter.HighlighterIterator
import com.intellij.openapi.editor.highlighter.LexerHighlighterIterator
import com.intellij.openapi.util.TextRange
import com.jetbrains.python.lexer.PythonHighlightingLexer
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PythonInlineCompletionQuoteHandlerExTest {
  private val text = "x = r'ab' + \"\"\"doc\"\"\" + f\"v{1}\" + 'open\n"
  private val handler = InlineCompletionQuoteHandlerEx.EP.forLanguage(Language.findLanguageByID("Python")!!)!!
  private val quoteHandler = object : QuoteHandler {
    override fun isClosingQuote(iterator: HighlighterIterator, offset: Int) = false
    override fun isOpeningQuote(iterator: HighlighterIterator, offset: Int) = false
    override fun hasNonClosedLiteral(editor: Editor, iterator: HighlighterIterator, offset: Int) = false
    override fun isInsideLiteral(iterator: HighlighterIterator) = false
  }

  private fun at(offset: Int) = LexerHighlighterIterator(PythonHighlightingLexer(), text, offset)
  private fun opening(offset: Int) = handler.getOpeningQuoteRange(text, at(offset), offset, quoteHandler)
  private fun closing(offset: Int) = handler.getClosingQuoteRange(text, at(offset), offset, quoteHandler)

  @Test
  fun `the registered handler finds the quotes of Python literals`() {
    assertEquals(TextRange(4, 6), opening(4))            // r' from the prefix
    assertEquals(TextRange(8, 9), closing(8))
    assertEquals(TextRange(12, 15), opening(12))         // """
    assertEquals(TextRange(18, 21), closing(18))
    assertEquals(TextRange(24, 26), opening(24))         // f"
    assertEquals(TextRange(30, 31), closing(30))
  }

  @Test
  fun `no quote past the opening one, before the closing one, or for a literal left open`() {
    assertNull(opening(6))
    assertNull(closing(7))
    assertNull(closing(14))
    val open = text.lastIndexOf('\'')
    assertNull(closing(text.length - 1))
    assertEquals(TextRange(open, open + 1), opening(open))
  }
}

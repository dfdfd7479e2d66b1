package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EnclosureBalanceTest {
  private val definition = MLCompletionEnclosuresDefinition(openToClose = mapOf('(' to ')', '[' to ']', '{' to '}'), quotes = setOf('"'))
  private fun lex(text: String) = DumbMLCompletionLexer(definition).accept(text).lexemes.enclosures()

  @Test
  fun `openers left unclosed, closers never opened and pairs are found`() {
    assertEquals(listOf("(", "["), lex("f(a, [b").findBalanceBreakAware(definition).map { it.text })
    assertEquals(listOf(0), lex(") (a)").findUnbalancedClosed(definition).map { it.offset })
    assertEquals(listOf(1, 0, null), lex("()]").findPairIndices(definition))
    assertEquals(listOf(")"), lex("a) + (b)").findInvertedBalanceBreakAware(definition).map { it.text })
  }

  @Test
  fun `brackets inside a string do not count, and an open string is carried to the next text`() {
    assertEquals(emptyList<String>(), lex("f(\"(\")").findBalanceBreakAware(definition).map { it.text })
    val result = DumbMLCompletionLexer(definition).accept("x = \"abc")
    assertEquals("\"", result.summarizedContext.value)
    assertEquals(listOf("\""), DumbMLCompletionLexer(definition).accept("d(\" + y", result.summarizedContext).lexemes.enclosures().map { it.text })
  }
}

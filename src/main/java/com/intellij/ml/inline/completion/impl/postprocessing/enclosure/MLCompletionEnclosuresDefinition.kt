/*
 * Merges bracket pairs, single-char quotes and multi-char quotes into one string-keyed openToClose
 * map and its reverse, used to pair closers with openers. The char tests cover brackets and
 * single-char quotes only.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

/**
 * The brackets and string quotes of a language. A quote closes itself, so it stands in [openToClose] as its own pair.
 */
class MLCompletionEnclosuresDefinition(
  openToClose: Map<Char, Char>,
  quotes: Set<Char> = emptySet(),
  val multicharQuotes: Set<String> = emptySet(),
) {
  private val bracketOpenToClose: Map<Char, Char> = openToClose
  private val quoteChars: Set<Char> = quotes

  /**
   * Right-hand maps win on a shared key, so a char that is both an open bracket and a quote maps
   * to itself.
   */
  val openToClose: Map<String, String> =
    bracketOpenToClose.entries.associate { it.key.toString() to it.value.toString() } +
    quoteChars.associate { it.toString() to it.toString() } +
    multicharQuotes.associateWith { it }

  /**
   * Several openers may share a closer, so each closer maps to a set; a quote q maps to {q}.
   */
  val closeToOpen: Map<String, Set<String>> =
    this.openToClose.entries.groupBy({ it.value }, { it.key }).mapValues { it.value.toSet() }

  fun closeToOpenMatches(close: String, open: String): Boolean = closeToOpen[close]?.contains(open) == true

  fun isOpenBracket(c: Char): Boolean = c in bracketOpenToClose.keys

  fun isCloseBracket(c: Char): Boolean = c in bracketOpenToClose.values

  fun isStringMarker(c: Char): Boolean = c in quoteChars

  /**
   * A one-char string falls back to the char test, so "'" counts when ' is among the quotes.
   */
  fun isStringMarker(text: String): Boolean = text in multicharQuotes || (text.length == 1 && isStringMarker(text[0]))

  fun isEnclosure(c: Char): Boolean = isOpenBracket(c) || isCloseBracket(c) || isStringMarker(c)
}

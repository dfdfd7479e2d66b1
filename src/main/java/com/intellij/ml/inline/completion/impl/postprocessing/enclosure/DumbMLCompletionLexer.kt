package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

/**
 * A lexer that knows no language: every bracket and quote of the definition is an enclosure, and a quote opens a string
 * in which brackets do not count until the same quote closes it.
 */
class DumbMLCompletionLexer(private val definition: MLCompletionEnclosuresDefinition) : MLCompletionLexer {
  override fun accept(
    sequence: CharSequence,
    contextBefore: MLCompletionLexer.LexingContext,
    initialOffset: Int,
    startOffset: Int,
    endOffset: Int,
  ): MLCompletionLexer.LexingResult {
    val lexemes = mutableListOf<MLCompletionLexeme>()
    // The context holds the quotes still open before this text.
    var openQuote: Char? = contextBefore.value.lastOrNull { definition.isStringMarker(it) }
    for (i in startOffset until endOffset) {
      val c = sequence[i]
      // startOffset is not subtracted: with initialOffset 0, offsets are indices into sequence.
      val offset = initialOffset + i
      val quote = openQuote
      when {
        // Inside a string only the same quote is a lexeme. Brackets and other quotes, e.g. '
        // inside "...", are skipped as plain text.
        quote != null -> if (c == quote) {
          lexemes += EnclosureLexeme.StringMarker.SingleChar.Close(c, offset)
          openQuote = null
        }
        definition.isStringMarker(c) -> {
          lexemes += EnclosureLexeme.StringMarker.SingleChar.Open(c, offset)
          openQuote = c
        }
        definition.isOpenBracket(c) -> lexemes += EnclosureLexeme.Bracket.Open(c, offset)
        definition.isCloseBracket(c) -> lexemes += EnclosureLexeme.Bracket.Close(c, offset)
      }
    }
    // The context keeps only the quote left open, or no character when none is open; the next call
    // reads it back through lastOrNull.
    return MLCompletionLexer.LexingResult(lexemes, MLCompletionLexer.LexingContext(openQuote?.toString() ?: ""))
  }
}

/*
 * Declares a lexer contract whose results carry lexemes plus a text context; contexts join by
 * concatenation, and EMPTY is the default context for accept.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

interface MLCompletionLexer {

  data class LexingContext(val value: CharSequence) {
    companion object {
      val EMPTY = LexingContext("")
    }

    internal fun join(other: LexingContext): LexingContext {
      return LexingContext("$value${other.value}")
    }
  }

  data class LexingResult(
    val lexemes: List<MLCompletionLexeme>,
    val summarizedContext: LexingContext
  ) {
    companion object {
      /**
       * Joins, in order, the fullMarker or fullTemplate of string-related openers left unclosed by
       * findBalanceBreakAware; other enclosures, and openers cleared by a break, add nothing.
       */
      fun fromLexemes(lexemes: List<MLCompletionLexeme>, enclosuresDefinition: MLCompletionEnclosuresDefinition): LexingResult {
        val openStringRelated = lexemes.enclosures().findBalanceBreakAware(enclosuresDefinition).filterIsInstance<EnclosureLexeme.StringRelated.Open>()
        val context = openStringRelated.joinToString("") {
          when (it) {
            is EnclosureLexeme.StringMarker.Open -> it.fullMarker
            is EnclosureLexeme.StringTemplate.Open -> it.fullTemplate
          }
        }
        return LexingResult(lexemes, LexingContext(context))
      }
    }
  }

  fun accept(sequence: CharSequence,
             contextBefore: LexingContext = LexingContext.EMPTY,
             initialOffset: Int = 0,
             startOffset: Int = 0,
             endOffset: Int = sequence.length): LexingResult
}

/*
 * Adapts the RBS lexer to ML completion's enclosure tracking by reporting bracket and quote
 * tokens, with their offsets, to the collector.
 */
package com.intellij.ml.llm.rbs.completion.kit

import com.intellij.lexer.Lexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexerAdapter
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.ruby.rbs.frontback.psi.RbsLexerAdapter
import com.intellij.ruby.rbs.frontback.psi.tree.RbsElementTypesGenerated
import com.intellij.ruby.rbs.frontback.psi.tree.RbsTokenSets

class RbsMLCompletionLexer(enclosures: MLCompletionEnclosuresDefinition) : MLCompletionLexerAdapter(enclosures) {
  override fun createBaseLexer(): Lexer = RbsLexerAdapter()

  private val bracketsSet: TokenSet = TokenSet.create(
    RbsElementTypesGenerated.RBS_KLBRACE, RbsElementTypesGenerated.RBS_KRBRACE,
    RbsElementTypesGenerated.RBS_KLBRACKET, RbsElementTypesGenerated.RBS_KRBRACKET,
    RbsElementTypesGenerated.RBS_KLPAREN, RbsElementTypesGenerated.RBS_KRPAREN
  )

  override fun onToken(token: IElementType, text: String, offset: Int, collector: LexemesCollector) {
    // Empty token text is skipped so that first() below cannot throw.
    if (text.isEmpty()) return

    // A bracket token is passed as its first character, which the enclosures definition pairs as
    // opening or closing.
    if (token in bracketsSet) collector.bracket(text.first(), offset)

    if (token in RbsTokenSets.RBS_OPEN_QUOTES || token in RbsTokenSets.RBS_CLOSE_QUOTES) {
      // Only single-character quote tokens are reported; longer quote text is ignored because
      // singleOrNull returns null for it.
      text.singleOrNull()?.let { stringLiteralBracket ->
        collector.stringMarker(stringLiteralBracket, offset)
      }
    }
  }
}

/*
 * Gives ML completion enclosure post-processing its C++ specifics: a lexer that reports brackets,
 * string markers and special tokens, and a brace matcher built from fixed token pairs.
 */
package com.intellij.ml.inline.completion.rider.cpp

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MLCompletionBraceMatcher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rider.cpp.fileType.lexer.CppPunctuatorElementType
import com.jetbrains.rider.cpp.fileType.lexer.CppTokenTypes

class CppAICompletionEnclosuresSupporter : MLCompletionEnclosuresSupporterBase() {
  /**
   * Square, curly and round brackets, each opening token paired with its closing one; angle
   * brackets are not included.
   */
  private val bracePairs: List<Pair<CppPunctuatorElementType, CppPunctuatorElementType>> = listOf(
    CppTokenTypes.LBRACKET to CppTokenTypes.RBRACKET,
    CppTokenTypes.LBRACE to CppTokenTypes.RBRACE,
    CppTokenTypes.LPAR to CppTokenTypes.RPAR,
  )

  /**
   * Created once, on first access, from the inherited enclosure definition.
   */
  override val lexer: MLCompletionLexer by lazy {
    CppMLCompletionLexer(definition)
  }

  /**
   * Every file type and language gets the same pair-based matcher.
   */
  override fun getBraceMatcher(
    fileType: FileType,
    language: Language,
  ): MLCompletionBraceMatcher = MLCompletionBraceMatcher.PairsBased(bracePairs)
}

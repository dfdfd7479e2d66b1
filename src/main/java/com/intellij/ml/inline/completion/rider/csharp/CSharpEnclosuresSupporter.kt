/*
 * Supplies C# brace matching for ML inline completion by handing the base class a pairs-based
 * matcher built from lexer token types.
 */
package com.intellij.ml.inline.completion.rider.csharp

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MLCompletionBraceMatcher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rider.languages.fileTypes.csharp.kotoparser.CSharpTokenNodeType
import com.jetbrains.rider.languages.fileTypes.csharp.kotoparser.lexer.CSharpTokenType

class CSharpEnclosuresSupporter : MLCompletionEnclosuresSupporterBase() {
  /**
   * Parentheses, braces, brackets, and the braces of string interpolation, which the lexer marks
   * with tokens of their own, so they pair only with each other.
   */
  private val bracePairs: List<Pair<CSharpTokenNodeType, CSharpTokenNodeType>> = listOf(
                             CSharpTokenType.LPARENTH to CSharpTokenType.RPARENTH,
                             CSharpTokenType.LBRACE to CSharpTokenType.RBRACE,
                             CSharpTokenType.LBRACKET to CSharpTokenType.RBRACKET,
                             CSharpTokenType.INTERPOLATION_LBRACE to CSharpTokenType.INTERPOLATION_RBRACE)
  /**
   * The same matcher is returned whatever file type or language is passed.
   */
  override fun getBraceMatcher(fileType: FileType, language: Language): MLCompletionBraceMatcher = MLCompletionBraceMatcher.PairsBased(bracePairs)
}

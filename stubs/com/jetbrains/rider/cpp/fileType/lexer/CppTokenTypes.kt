// Stand-in for the .NET IDE's C++ token types.
package com.jetbrains.rider.cpp.fileType.lexer

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

open class CppElementType(debugName: String) : IElementType(debugName, Language.findLanguageByID("ObjectiveC"))

class CppPunctuatorElementType(debugName: String, val text: String) : CppElementType(debugName)

object CppTokenTypes {
  @JvmField val LBRACKET = CppPunctuatorElementType("LBRACKET", "[")
  @JvmField val RBRACKET = CppPunctuatorElementType("RBRACKET", "]")
  @JvmField val LBRACE = CppPunctuatorElementType("LBRACE", "{")
  @JvmField val RBRACE = CppPunctuatorElementType("RBRACE", "}")
  @JvmField val LPAR = CppPunctuatorElementType("LPAR", "(")
  @JvmField val RPAR = CppPunctuatorElementType("RPAR", ")")
  @JvmField val STRING_LITERAL = CppElementType("STRING_LITERAL")
  @JvmField val CHARACTER_LITERAL = CppElementType("CHARACTER_LITERAL")
  @JvmField val RAW_STRING_LITERAL = CppElementType("RAW_STRING_LITERAL")
  @JvmField val WRONG_RAW_STRING_LITERAL = CppElementType("WRONG_RAW_STRING_LITERAL")
  @JvmField val IDENTIFIER = CppElementType("IDENTIFIER")
  @JvmField val WHITE_SPACE = CppElementType("WHITE_SPACE")
  @JvmField val OTHER = CppElementType("OTHER")
}

/** The token types a C/C++ lexer of the .NET IDE reports. */
object CppTokenTypeProvider

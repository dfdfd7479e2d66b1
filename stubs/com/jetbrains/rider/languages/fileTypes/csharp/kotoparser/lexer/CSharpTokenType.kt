// Stand-in for the .NET IDE's C# token types (brackets and literals).
package com.jetbrains.rider.languages.fileTypes.csharp.kotoparser.lexer

import com.jetbrains.rider.languages.fileTypes.csharp.kotoparser.CSharpTokenNodeType

object CSharpTokenType {
  @JvmField val LPARENTH = CSharpTokenNodeType("LPARENTH")
  @JvmField val RPARENTH = CSharpTokenNodeType("RPARENTH")
  @JvmField val LBRACE = CSharpTokenNodeType("LBRACE")
  @JvmField val RBRACE = CSharpTokenNodeType("RBRACE")
  @JvmField val LBRACKET = CSharpTokenNodeType("LBRACKET")
  @JvmField val RBRACKET = CSharpTokenNodeType("RBRACKET")
  @JvmField val INTERPOLATION_LBRACE = CSharpTokenNodeType("INTERPOLATION_LBRACE")
  @JvmField val INTERPOLATION_RBRACE = CSharpTokenNodeType("INTERPOLATION_RBRACE")
  @JvmField val STRING_LITERAL_REGULAR = CSharpTokenNodeType("STRING_LITERAL_REGULAR")
  @JvmField val STRING_LITERAL_VERBATIM = CSharpTokenNodeType("STRING_LITERAL_VERBATIM")
  @JvmField val CHARACTER_LITERAL = CSharpTokenNodeType("CHARACTER_LITERAL")
  @JvmField val STRING_LITERALS = setOf(STRING_LITERAL_REGULAR, STRING_LITERAL_VERBATIM, CHARACTER_LITERAL)
}

// Stand-in for the C/C++ plug-in's token types of its own PSI.
package com.jetbrains.cidr.lang.parser

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

class OCPunctuatorElementType(debugName: String, val text: String) : IElementType(debugName, Language.findLanguageByID("ObjectiveC"))

object OCLexerTokenTypes {
  @JvmField val LBRACE = OCPunctuatorElementType("LBRACE", "{")
  @JvmField val RBRACE = OCPunctuatorElementType("RBRACE", "}")
  @JvmField val SEMICOLON = OCPunctuatorElementType("SEMICOLON", ";")
}

// Stand-in for the JavaScript plug-in's token types.
package com.intellij.lang.javascript

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

object JSTokenTypes {
  private fun type(name: String) = IElementType(name, Language.findLanguageByID("JavaScript"))

  @JvmField val STRING_LITERAL = type("STRING_LITERAL")
  @JvmField val BACKQUOTE = type("BACKQUOTE")
  @JvmField val REGEXP_LITERAL = type("REGEXP_LITERAL")
  @JvmField val LPAR = type("LPAR")
  @JvmField val RPAR = type("RPAR")
  @JvmField val LBRACKET = type("LBRACKET")
  @JvmField val RBRACKET = type("RBRACKET")
  @JvmField val LBRACE = type("LBRACE")
  @JvmField val RBRACE = type("RBRACE")
  @JvmField val XML_LBRACE = type("XML_LBRACE")
  @JvmField val XML_RBRACE = type("XML_RBRACE")
  @JvmField val XML_START_TAG_START = type("XML_START_TAG_START")
  @JvmField val XML_TAG_END = type("XML_TAG_END")
  @JvmField val XML_END_TAG_START = type("XML_END_TAG_START")
  @JvmField val XML_EMPTY_TAG_END = type("XML_EMPTY_TAG_END")
}

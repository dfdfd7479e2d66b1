// Stand-in for the RBS plug-in's token and element types, and its token sets.
package com.intellij.ruby.rbs.frontback.psi.tree

import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.ruby.rbs.frontback.RbsLanguage

object RbsElementTypesGenerated {
  private fun type(name: String) = IElementType(name, RbsLanguage.getInstance())

  @JvmField val RBS_WHITE_SPACE = type("WHITE_SPACE")
  @JvmField val RBS_LINE_COMMENT = type("RBS_LINE_COMMENT")
  @JvmField val RBS_KLBRACE = type("RBS_KLBRACE")
  @JvmField val RBS_KRBRACE = type("RBS_KRBRACE")
  @JvmField val RBS_KLBRACKET = type("RBS_KLBRACKET")
  @JvmField val RBS_KRBRACKET = type("RBS_KRBRACKET")
  @JvmField val RBS_KLPAREN = type("RBS_KLPAREN")
  @JvmField val RBS_KRPAREN = type("RBS_KRPAREN")
  @JvmField val RBS_STRING_BEG = type("RBS_STRING_BEG")
  @JvmField val RBS_STRING_CONTENT = type("RBS_STRING_CONTENT")
  @JvmField val RBS_STRING_END = type("RBS_STRING_END")
  @JvmField val RBS_SYMBOL = type("RBS_SYMBOL")
  @JvmField val RBS_INTEGER = type("RBS_INTEGER")
  /** A name: a constant, a method or variable name, an `@ivar`, a `$global` or a keyword. */
  @JvmField val RBS_IDENTIFIER = type("RBS_IDENTIFIER")
  /** Operators and punctuation: `->`, `::`, `**` as one token, other characters one by one. */
  @JvmField val RBS_PUNCTUATION = type("RBS_PUNCTUATION")

  // Element types of the parsed tree
  @JvmField val RBS_DECLARATION = type("RBS_DECLARATION")
  @JvmField val RBS_MEMBER = type("RBS_MEMBER")
  @JvmField val RBS_METHOD_TYPE = type("RBS_METHOD_TYPE")
  @JvmField val RBS_PARAM = type("RBS_PARAM")
  @JvmField val RBS_TYPE = type("RBS_TYPE")
  @JvmField val RBS_TYPE_PARAMS = type("RBS_TYPE_PARAMS")
  @JvmField val RBS_ERROR = type("ERROR_ELEMENT")
}

object RbsTokenSets {
  @JvmField val RBS_OPEN_QUOTES: TokenSet = TokenSet.create(RbsElementTypesGenerated.RBS_STRING_BEG)
  @JvmField val RBS_CLOSE_QUOTES: TokenSet = TokenSet.create(RbsElementTypesGenerated.RBS_STRING_END)
}

// Stand-in for the IDE's lexer token types.
package com.intellij.psi.tree

import com.intellij.lang.Language

/**
 * Types here are not entered in a registry and have no index, unlike the IDE's element types.
 */
open class IElementType(val debugName: String, val language: Language?) {
  override fun toString(): String = debugName
}

class TokenSet private constructor(private val types: Set<IElementType>) {
  operator fun contains(type: IElementType?): Boolean = type in types

  companion object {
    @JvmStatic fun create(vararg types: IElementType): TokenSet = TokenSet(types.toSet())
    @JvmField val EMPTY: TokenSet = TokenSet(emptySet())
  }
}

// Stand-in for the IDE's brace matching: a language's matcher of paired brace tokens.
package com.intellij.lang

import com.intellij.psi.tree.IElementType

interface BraceMatcher {
  fun isPairBraces(lbraceType: IElementType, rbraceType: IElementType): Boolean
}

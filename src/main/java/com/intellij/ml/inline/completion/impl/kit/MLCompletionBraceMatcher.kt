package com.intellij.ml.inline.completion.impl.kit

import com.intellij.lang.BraceMatcher
import com.intellij.psi.tree.IElementType

/**
 * Tells whether two tokens are a pair of braces.
 */
sealed interface MLCompletionBraceMatcher {
  fun isPairBraces(left: IElementType, right: IElementType): Boolean

  /** Asks the host's brace matcher of the language. */
  class PlatformBased(private val matcher: BraceMatcher) : MLCompletionBraceMatcher {
    override fun isPairBraces(left: IElementType, right: IElementType): Boolean = matcher.isPairBraces(left, right)
  }

  /** Pairs from a fixed list of (left, right) tokens. */
  class PairsBased(private val pairs: List<Pair<IElementType, IElementType>>) : MLCompletionBraceMatcher {
    /**
     * Order matters: left must be a pair's first token and right its second, so swapped arguments
     * give false.
     */
    override fun isPairBraces(left: IElementType, right: IElementType): Boolean = pairs.any { it.first == left && it.second == right }
  }
}

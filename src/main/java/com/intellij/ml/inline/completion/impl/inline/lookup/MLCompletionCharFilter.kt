/*
 * Decides how a typed character affects an open completion lookup whose current item is an ML
 * completion element: identifier characters always extend the prefix, the listed separators close
 * the lookup, and any other character keeps the lookup open only if some non-ML item still
 * prefix-matches with that character appended. Returning null leaves the decision to other char
 * filters.
 */
package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl

internal class MLCompletionCharFilter : CharFilter() {
  override fun acceptChar(c: Char, prefixLength: Int, lookup: Lookup?): Result? {
    if (lookup is LookupImpl && lookup.isCompletion && MLCompletionLookupElement.isInstance(lookup.currentItem)) {
      if (Character.isJavaIdentifierPart(c)) {
        return Result.ADD_TO_PREFIX
      }

      return when (c) {
        ' ', '=', '.', ',', ':', '(', ';' -> Result.HIDE_LOOKUP
        else -> {
          val items = lookup.items
          val hasMatch = items.any {
            // ML lookup elements themselves are not considered
            if (MLCompletionLookupElement.isInstance(it)) return@any false
            matchesAfterAppendingChar(lookup, it, c)
          }
          if (hasMatch) Result.ADD_TO_PREFIX else Result.HIDE_LOOKUP
        }
      }
    }
    // Any lookup that is not a completion lookup, or whose current item is not an ML element, is
    // left to other filters.
    return null
  }

  private fun matchesAfterAppendingChar(lookup: LookupImpl, item: LookupElement, ch: Char): Boolean {
    val matcher = lookup.itemMatcher(item)
    // The full prefix is the matcher prefix, then the lookup's additional prefix, then the typed
    // char; for example "fo" + "o" + '-' tests "foo-".
    return matcher.cloneWithPrefix(matcher.prefix + lookup.additionalPrefix + ch).prefixMatches(item)
  }
}

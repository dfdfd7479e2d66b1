/*
 * Implements a Grouping that keys each string by itself, so Grouping operations such as eachCount
 * tally identical texts.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.features

import kotlin.collections.Grouping

/**
 * Groups texts by the texts themselves.
 */
class InlineCompletionFeaturesCollectorBaseGetSameLineTextsOnTheLeftInlinedGroupingByClosure(
  private val source: Iterable<String>,
) : Grouping<String, String> {
  override fun sourceIterator() : Iterator<String> = source.iterator()
  override fun keyOf(element: String): String = element
}

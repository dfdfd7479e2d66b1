/*
 * Turns a list of highlighted ranges that may overlap into a list of disjoint ones with a scan
 * line. Each range yields a start event and an end event, and the events are sorted by offset.
 * Between each pair of neighbouring distinct offsets, the attributes of the ranges open there are
 * merged into one set. mergeAttributes does that merging pairwise and keeps at most one effect.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange
import org.jetbrains.annotations.VisibleForTesting

/**
 * Splits the ranges into non-overlapping ones, merging the attributes of the ranges that overlap.
 */
@VisibleForTesting
internal object HighlightRangesNormalizer {
  /**
   * Example: A over [0,10) and B over [5,15) give offsets 0, 5, 10 and 15. The output is [0,5)
   * with A, [5,10) with A merged with B, and [10,15) with B. Gaps that no range covers produce
   * nothing.
   */
  @VisibleForTesting
  internal fun normalize(ranges: List<HighlightedRange>): List<HighlightedRange> {
    // Empty ranges are dropped here, so they never add an offset or an event.
    val filteredRanges = ranges.filter { !it.absoluteLocation.isEmpty }
    val sortedRanges = filteredRanges.sortedBy { it.absoluteLocation.startOffset }
    val sortedOffsetEvents = sortedRanges.toSortedScanLineEvents()
    val sortedOffsets = sortedOffsetEvents.map { it.offset }.distinct()
    val result = mutableListOf<HighlightedRange>()

    var iEvent = 0
    // Insertion order follows range start order, so the reduce below passes the earlier-starting
    // range as the first argument.
    val currentRangesIndices = linkedSetOf<Int>()
    for (iOffset in sortedOffsets.indices) {
      // Only events strictly before the current offset are applied, so the set holds the ranges
      // open on the span that ends at this offset. An end event at this offset is still pending,
      // which keeps its range inside that span.
      while (iEvent < sortedOffsetEvents.size && sortedOffsetEvents[iEvent].offset < sortedOffsets[iOffset]) {
        when (sortedOffsetEvents[iEvent].type) {
          ScanLineEvent.Type.START -> currentRangesIndices.add(sortedOffsetEvents[iEvent].rangeIndex)
          ScanLineEvent.Type.END -> currentRangesIndices.remove(sortedOffsetEvents[iEvent].rangeIndex)
        }
        iEvent++
      }
      if (currentRangesIndices.isNotEmpty()) {
        // The smallest offset has no earlier events, so the set is empty there and iOffset - 1 is
        // a valid index whenever this line runs.
        check(iOffset > 0)
        val textRange = TextRange(sortedOffsets[iOffset - 1], sortedOffsets[iOffset])
        result.add(HighlightedRange(
          textRange,
          currentRangesIndices.map { sortedRanges[it].attributes }.reduce { a, b -> mergeAttributes(a, b) }
        ))
      }
    }

    return result
  }

  /**
   * Merges the two attributes. The effect is taken from the first of them that has a supported one,
   * and additional effects are dropped.
   */
  @VisibleForTesting
  internal fun mergeAttributes(first: TextAttributes, second: TextAttributes): TextAttributes {
    // Equal attributes are returned unchanged, with their additional effects kept.
    if (first == second) {
      return first
    }
    // Falls back to first when merge returns null, and apply then changes whichever object came
    // back.
    return (TextAttributes.merge(second, first) ?: first).apply {
      // An effect counts only when it has both a type and a colour and the type is supported. When
      // neither side qualifies, the effect is cleared.
      val holder = if (containsEffect(first)) first else if (containsEffect(second)) second else null
      effectType = holder?.effectType
      effectColor = holder?.effectColor
      additionalEffects = emptyMap()
    }
  }

  private fun List<HighlightedRange>.toSortedScanLineEvents(): List<ScanLineEvent> {
    val result = mutableListOf<ScanLineEvent>()
    for (i in this.indices) {
      result += ScanLineEvent(i, ScanLineEvent.Type.START, this[i].absoluteLocation.startOffset)
      result += ScanLineEvent(i, ScanLineEvent.Type.END, this[i].absoluteLocation.endOffset)
    }
    result.sortBy { it.offset }
    return result
  }

  private fun containsEffect(attributes: TextAttributes): Boolean {
    val effectColor = attributes.effectColor ?: return false
    val effectType = attributes.effectType ?: return false
    return effectType.isSupported()
  }

  private fun EffectType.isSupported(): Boolean {
    return when (this) {
      EffectType.LINE_UNDERSCORE,
      EffectType.WAVE_UNDERSCORE,
      EffectType.STRIKEOUT,
      EffectType.BOLD_LINE_UNDERSCORE,
      EffectType.BOLD_DOTTED_LINE -> true

      else -> false
    }
  }

  private data class ScanLineEvent(val rangeIndex: Int, val type: Type, val offset: Int) {
    enum class Type {
      START,
      END,
    }
  }
}

package com.intellij.ml.inline.completion.features.correctness

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange

/**
 * A range that an enricher reports for a suggestion: either an error in it or a range shown with its own attributes.
 */
sealed interface SpecialRange


/**
 * An error found in the suggestion; [location] is relative to the suggestion start.
 */
data class CorrectnessError(
  val location: TextRange,
  val severity: Severity,
  val debugName: String,
) : SpecialRange

/**
 * A range of the file with the suggestion inserted, shown with [attributes]; [absoluteLocation] is an offset in that file.
 */
sealed class AttributedRange : SpecialRange {
  abstract val absoluteLocation: TextRange
  abstract val attributes: TextAttributes

  /**
   * Each subtype returns its own kind, so a shift never turns a comment range into a highlighted
   * one.
   */
  abstract fun createShiftedInstance(newLocation: TextRange): AttributedRange

  /**
   * E.g. 15..18 shifted by 10 becomes 5..8, of the same subtype.
   */
  fun leftShifted(offset: Int): AttributedRange = createShiftedInstance(absoluteLocation.shiftLeft(offset))
}

data class HighlightedRange(override val absoluteLocation: TextRange, override val attributes: TextAttributes) : AttributedRange() {
  override fun createShiftedInstance(newLocation: TextRange): HighlightedRange = copy(absoluteLocation = newLocation)
}

data class CommentRange(override val absoluteLocation: TextRange, override val attributes: TextAttributes) : AttributedRange() {
  override fun createShiftedInstance(newLocation: TextRange): CommentRange = copy(absoluteLocation = newLocation)
}

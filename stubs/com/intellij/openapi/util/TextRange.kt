// Stand-in for the IDE's TextRange.
package com.intellij.openapi.util

/**
 * Unlike the IDE's TextRange, whose constructor rejects a negative start or an end before the
 * start, this one accepts any offsets.
 */
open class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  val isEmpty: Boolean get() = startOffset >= endOffset

  fun substring(text: String): String = text.substring(startOffset, endOffset)
  fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
  fun contains(offset: Int): Boolean = offset in startOffset until endOffset
  fun contains(range: TextRange): Boolean = startOffset <= range.startOffset && range.endOffset <= endOffset
  fun containsOffset(offset: Int): Boolean = offset in startOffset..endOffset
  fun intersects(range: TextRange): Boolean = maxOf(startOffset, range.startOffset) <= minOf(endOffset, range.endOffset)
  fun intersects(startOffset: Int, endOffset: Int): Boolean = this.startOffset <= endOffset && startOffset <= this.endOffset
  fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)
  fun shiftLeft(delta: Int): TextRange = TextRange(startOffset - delta, endOffset - delta)
  fun intersection(range: TextRange): TextRange? =
    if (!intersects(range)) null else TextRange(maxOf(startOffset, range.startOffset), minOf(endOffset, range.endOffset))
  /**
   * Does not check that subRange fits inside this range, which the IDE's cutOut asserts.
   */
  fun cutOut(subRange: TextRange): TextRange = TextRange(startOffset + subRange.startOffset, startOffset + subRange.endOffset)
  fun replace(original: String, replacement: String): String = original.substring(0, startOffset) + replacement + original.substring(endOffset)
  fun grown(delta: Int): TextRange = TextRange(startOffset, endOffset + delta)

  override fun equals(other: Any?): Boolean = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
  override fun hashCode(): Int = 31 * startOffset + endOffset
  override fun toString(): String = "($startOffset,$endOffset)"

  companion object {
    @JvmField
    val EMPTY_RANGE = TextRange(0, 0)

    @JvmStatic
    fun create(start: Int, end: Int): TextRange = TextRange(start, end)

    @JvmStatic
    fun from(start: Int, length: Int): TextRange = TextRange(start, start + length)
  }
}

/**
 * Adds no check of its own, while the IDE's ProperTextRange rejects an improper range.
 */
class ProperTextRange(startOffset: Int, endOffset: Int) : TextRange(startOffset, endOffset) {
  companion object {
    @JvmStatic fun create(startOffset: Int, endOffset: Int): ProperTextRange = ProperTextRange(startOffset, endOffset)
  }
}

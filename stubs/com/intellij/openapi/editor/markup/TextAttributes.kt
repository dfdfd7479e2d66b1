// Stand-in for the IDE's text attributes and markup enums.
package com.intellij.openapi.editor.markup

import java.awt.Color
import java.awt.Font

enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED, ROUNDED_BOX, BOLD_LINE_UNDERSCORE, STRIKEOUT, BOLD_DOTTED_LINE, SEARCH_MATCH, SLIGHTLY_WIDER_BOX, FADED }

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

open class TextAttributes(
  var foregroundColor: Color? = null,
  var backgroundColor: Color? = null,
  var effectColor: Color? = null,
  var effectType: EffectType? = null,
  var fontType: Int = Font.PLAIN,
) : Cloneable {
  /** Extra effects beside the main one, with their colors. */
  var additionalEffects: Map<EffectType, Color> = emptyMap()

  fun withAdditionalEffect(type: EffectType, color: Color) { additionalEffects = additionalEffects + (type to color) }

  public override fun clone(): TextAttributes =
    TextAttributes(foregroundColor, backgroundColor, effectColor, effectType, fontType).also { it.additionalEffects = additionalEffects }

  /**
   * Ignores additionalEffects, so two sets of attributes that differ only in their extra effects
   * count as equal here, unlike the IDE, whose equality covers them.
   */
  override fun equals(other: Any?): Boolean = other is TextAttributes && other.foregroundColor == foregroundColor &&
    other.backgroundColor == backgroundColor && other.effectColor == effectColor && other.effectType == effectType && other.fontType == fontType

  override fun hashCode(): Int = listOf(foregroundColor, backgroundColor, effectColor, effectType, fontType).hashCode()

  companion object {
    @JvmField val ERASE_MARKER = TextAttributes()

    /** [above] where it sets a value, else [under]. */
    @JvmStatic
    fun merge(under: TextAttributes?, above: TextAttributes?): TextAttributes? {
      if (under == null) return above
      if (above == null) return under
      return TextAttributes(
        above.foregroundColor ?: under.foregroundColor, above.backgroundColor ?: under.backgroundColor,
        above.effectColor ?: under.effectColor, above.effectType ?: under.effectType,
        if (above.fontType != java.awt.Font.PLAIN) above.fontType else under.fontType,
      ).also { it.additionalEffects = under.additionalEffects + above.additionalEffects }
    }
  }
}

/** A range of a document drawn with attributes. */
class RangeHighlighter(val startOffset: Int, val endOffset: Int, val layer: Int, val textAttributes: TextAttributes?, val targetArea: HighlighterTargetArea)

/** The highlighters of an editor or document. */
interface MarkupModel {
  val allHighlighters: MutableList<RangeHighlighter>

  fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter =
    RangeHighlighter(startOffset, endOffset, layer, textAttributes, targetArea).also { allHighlighters += it }

  fun removeAllHighlighters() = allHighlighters.clear()
}

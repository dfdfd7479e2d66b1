/*
 * Turns an inline completion suggestion into styled elements that look like the surrounding code,
 * but faded. The editor's lexer highlighter gives per-token attributes for the suggestion text at
 * the caret. Each token becomes a text element whose attributes are filled with scheme defaults
 * and blended toward the caret-row background. Extra highlighted ranges, then comment ranges, are
 * cut into those elements as separately muted pieces, with comments given a font accent.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.injected.editor.EditorWindow
import com.intellij.ml.inline.completion.features.correctness.AttributedRange
import com.intellij.ml.inline.completion.features.correctness.CommentRange
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.ml.inline.completion.impl.lang.MLCompletionLanguageUtils
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.component2
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.awt.Color
import java.awt.Font
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.concurrency.errorIfNotMessage

@ApiStatus.Internal
object MLCompletionHighlighterUtils {
  private val LOG = logger<MLCompletionHighlighterUtils>()

  /**
   * Works on a copy and blends its foreground, background and effect colors with the caret-row
   * background, where alpha is the 0..255 weight of the original color. Colors that are absent
   * stay absent. With applyTextAccent, bold becomes italic and any other font type becomes bold.
   */
  @VisibleForTesting 
  fun TextAttributes.withAlpha(
    scheme: EditorColorsScheme,
    alpha: Int = 140,
    applyTextAccent: Boolean = false,
  ): TextAttributes {
    val attributes = clone()
    // Color of the caret row in the current theme.
    val background = scheme.getColor(EditorColors.CARET_ROW_COLOR) ?: scheme.getDefaultBackground()
    val us = attributes.foregroundColor
    if (us != null) {
      attributes.foregroundColor = us.on(background, alpha)
    }
    if (applyTextAccent) {
      if (attributes.fontType == Font.BOLD) {
        attributes.fontType = Font.ITALIC
      } else {
        attributes.fontType = Font.BOLD
      }
    }
    val backgroundColor = attributes.backgroundColor
    if (backgroundColor != null) {
      attributes.backgroundColor = backgroundColor.on(background, alpha)
    }
    val effectColor = attributes.effectColor
    if (effectColor != null) {
      attributes.effectColor = effectColor.on(background, alpha)
    }
    return attributes
  }

  @RequiresReadLock
  fun highlight(
    request: InlineCompletionRequest,
    startOffset: Int,
    suggestion: String,
    additionalHighlights: List<HighlightedRange>,
    additionalComments: List<CommentRange>,
  ): List<InlineCompletionElement> {
    val editor = request.editor
    // Without a lexer highlighter, or when it fails, the whole suggestion becomes one gray
    // element.
    val baseRangeAttributes = getBaseRangeAttributes(request, startOffset, suggestion) ?: return grayText(suggestion)
    // Ranges are in host-document offsets, so subtracting startOffset indexes the suggestion:
    // range 100..105 with startOffset 100 takes characters 0..5.
    val baseHighlighted = baseRangeAttributes.map { (range, attribute) ->
      val s = suggestion.substring(range.startOffset - startOffset, range.endOffset - startOffset)
      InlineCompletionTextElement(s, editor.colorsScheme.mute(attribute))
    }
    // Highlights are applied before comments, so comment ranges cut through elements already split
    // by highlights. If either step throws, only the lexer-based elements are returned.
    return try {
      baseHighlighted
        .extendWithHighlights(editor, startOffset, additionalHighlights)
        .extendWithComments(editor, startOffset, additionalComments)
    } catch (e: Throwable) {
      LOG.errorIfNotMessage(e)
      baseHighlighted
    }
  }

  private fun getBaseRangeAttributes(
    request: InlineCompletionRequest,
    startOffset: Int,
    suggestion: String,
  ): List<Pair<TextRange, TextAttributes>>? {
    val actualEditor = MLCompletionLanguageUtils.getInjectedEditorOrEditor(request)
    // In an injected fragment the lexer works on the injected document, so the offset is
    // translated there and the ranges are shifted back. If startOffset 100 maps to 20, a range
    // 20..25 becomes 100..105.
    val actualOffset = if (actualEditor is EditorWindow) actualEditor.document.hostToInjected(startOffset) else startOffset
    val highlighter = actualEditor.highlighter as? LexerEditorHighlighter ?: return null
    return try {
      highlighter.getAttributesFor(actualEditor.document, actualOffset, suggestion).map { (range, attributes) ->
        Pair(range.shiftRight(startOffset - actualOffset), attributes)
      }
    } catch (e: Throwable) {
      LOG.errorIfNotMessage(e)
      null
    }
  }

  private fun List<InlineCompletionElement>.extendWithHighlights(
    editor: Editor,
    startOffset: Int,
    additionalHighlights: List<HighlightedRange>,
  ): List<InlineCompletionElement> =
    extendWithMutedSpecialRanges(editor, startOffset, additionalHighlights, preprocessRanges = HighlightRangesNormalizer::normalize)

  private fun List<InlineCompletionElement>.extendWithComments(
    editor: Editor,
    startOffset: Int,
    comments: List<CommentRange>,
  ): List<InlineCompletionElement> =
    extendWithMutedSpecialRanges(editor, startOffset, comments, applyTextAccent = true)

  private fun <T : AttributedRange> List<InlineCompletionElement>.extendWithMutedSpecialRanges(
    editor: Editor,
    startOffset: Int,
    additionalRanges: List<T>,
    applyTextAccent: Boolean = false,
    preprocessRanges: ((List<T>) -> List<T>)? = null,
  ): List<InlineCompletionElement> {
    if (additionalRanges.isEmpty()) return this
    // Shifting by startOffset makes ranges relative to the suggestion, and empty ranges are
    // dropped.
    val shifted = additionalRanges
      .map { it.leftShifted(startOffset) as T }
      .filterNot { it.absoluteLocation.isEmpty }
    val ranges = if (preprocessRanges == null) shifted else preprocessRanges.invoke(shifted)

    // offset is the suggestion position where elements[idx] begins. Ranges are consumed in list
    // order against this one forward cursor, so they are expected sorted and non-overlapping.
    var offset = 0
    // idx denotes the next completion element to consider
    val elements = toMutableList()
    var idx = 0
    val result = mutableListOf<InlineCompletionElement>()
    for (range in ranges) {
      while (idx < elements.size && offset + elements[idx].text.length <= range.absoluteLocation.startOffset) {
        offset += elements[idx].text.length
        result += elements[idx]
        ++idx
      }
      // Ranges starting past the end of the text are ignored.
      if (idx == elements.size) break
      val manipulator = InlineCompletionElementManipulator.getApplicable(elements[idx])!!
      // Splits the current element at the range start, keeping the part before it with its own
      // attributes and storing the remainder in its place.
      manipulator.substring(elements[idx], 0, range.absoluteLocation.startOffset - offset)?.also { result += it }

      elements[idx] = manipulator.substring(elements[idx], range.absoluteLocation.startOffset - offset, elements[idx].text.length)!!
      offset = range.absoluteLocation.startOffset
      // Collect the text of the elements covered by the range
      val textOfIntersection = StringBuilder()
      while (idx < elements.size && offset + elements[idx].text.length <= range.absoluteLocation.endOffset) {
        offset += elements[idx].text.length
        textOfIntersection.append(elements[idx].text)
        ++idx
      }
      // The element crossing the range end gives its head to the range and keeps its tail for
      // later ranges. For elements "foo" and "bar" with range 2..5, the result is "fo", "oba" with
      // the range attributes, then "r".
      if (idx < elements.size) {
        textOfIntersection.append(elements[idx].text.substring(0, range.absoluteLocation.endOffset - offset))
        val m = InlineCompletionElementManipulator.getApplicable(elements[idx])!!
        elements[idx] = m.substring(elements[idx], range.absoluteLocation.endOffset - offset, elements[idx].text.length)!!
        offset = range.absoluteLocation.endOffset
      }
      // The covered text becomes a single element, so the lexer attributes inside the range are
      // replaced by the range's attributes.
      result += InlineCompletionTextElement(textOfIntersection.toString(), editor.colorsScheme.mute(range.attributes, applyTextAccent))
    }
    while (idx < elements.size) {
      result += elements[idx]
      ++idx
    }

    return result
  }

  private fun grayText(suggestion: String): List<InlineCompletionElement> = listOf(InlineCompletionGrayTextElement(suggestion))

  private fun EditorColorsScheme.mute(attributes: TextAttributes, applyTextAccent: Boolean = false): TextAttributes =
    attributes.withDefaults(this).withAlpha(this, applyTextAccent = applyTextAccent)

  /**
   * A missing foreground takes the scheme default, so withAlpha always has a foreground to blend.
   * A plain font takes the font type of the scheme's TEXT attributes when present.
   */
  private fun TextAttributes.withDefaults(colorsScheme: EditorColorsScheme): TextAttributes {
    val result = clone()
    result.foregroundColor = foregroundColor ?: colorsScheme.defaultForeground
    if (result.fontType == Font.PLAIN) {
      result.fontType = colorsScheme.getAttributes(HighlighterColors.TEXT)?.fontType ?: result.fontType
    }
    return result
  }

  private fun Color.on(background: Color, bgOpacity: Int): Color =
    Color(
      channelOn(red, bgOpacity, background.red),
      channelOn(green, bgOpacity, background.green),
      channelOn(blue, bgOpacity, background.blue),
    )

  /**
   * Integer blend per channel. With alpha 140, white 255 over black 0 gives 255*140/255 = 140, and
   * black over white gives 255*115/255 = 115.
   */
  private fun channelOn(v1: Int, alpha: Int, v2: Int) =
    (v1 * alpha + v2 * (0xFF - alpha)) / 0xFF
}

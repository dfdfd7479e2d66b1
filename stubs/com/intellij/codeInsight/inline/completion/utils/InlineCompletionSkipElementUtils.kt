// Stand-in for the IDE's skip-element helpers: turn offsets of a suggestion into skip elements.
package com.intellij.codeInsight.inline.completion.utils

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.openapi.editor.Editor

object InlineCompletionSkipElementUtils {
  /** Makes the characters at [offsets] (in the joined text of [elements], ascending) skip elements. */
  @JvmStatic
  fun insertSkipElementsAt(elements: List<InlineCompletionElement>, offsets: List<Int>): List<InlineCompletionElement> {
    if (offsets.isEmpty()) return elements
    val skip = offsets.toSet()
    val result = mutableListOf<InlineCompletionElement>()
    var position = 0
    for (element in elements) {
      val manipulator = InlineCompletionElementManipulator.getApplicable(element)
      if (manipulator == null || element is InlineCompletionSkipTextElement) { result += element; position += element.text.length; continue }
      var start = 0
      for (i in element.text.indices) {
        if (position + i in skip) {
          manipulator.substring(element, start, i)?.let { result += it }
          result += InlineCompletionSkipTextElement(element.text[i].toString())
          start = i + 1
        }
      }
      manipulator.substring(element, start, element.text.length)?.let { result += it }
      position += element.text.length
    }
    return result
  }

  /** Makes the characters at [offsets] skip elements; the editor text after [offset] is left as it is. */
  @JvmStatic
  fun insertOffsetsAndAdditionalLines(
    elements: List<InlineCompletionElement>, offsets: List<Int>, editor: Editor, offset: Int, text: String,
  ): List<InlineCompletionElement> = insertSkipElementsAt(elements, offsets.sorted())
}

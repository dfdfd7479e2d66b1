// Stand-in for the IDE's inline completion elements: pieces of the gray text a suggestion shows.
package com.intellij.codeInsight.inline.completion.elements

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes

interface InlineCompletionElement {
  val text: String
}


/** Text shown with its own attributes. */
open class InlineCompletionTextElement(override val text: String, private val attributes: (Editor) -> TextAttributes) : InlineCompletionElement {
  constructor(text: String, attributes: TextAttributes) : this(text, { attributes })

  fun getAttributes(editor: Editor): TextAttributes = attributes(editor)
}

/** Text shown in the editor's gray inline color. */
open class InlineCompletionGrayTextElement(text: String) :
  InlineCompletionTextElement(text, com.intellij.openapi.editor.markup.TextAttributes(foregroundColor = java.awt.Color.GRAY))

/** Text that is already in the editor after the caret and is stepped over on insertion. */
open class InlineCompletionSkipTextElement(override val text: String) : InlineCompletionElement

/** Text shown at the end of a line that is not inserted. */
open class InlineCompletionVirtualLineEndingElement(override val text: String, val attributes: TextAttributes) : InlineCompletionElement

/** Cuts elements of one kind into pieces. */
interface InlineCompletionElementManipulator {
  fun isApplicable(element: InlineCompletionElement): Boolean

  fun substring(element: InlineCompletionElement, startOffset: Int, endOffset: Int): InlineCompletionElement?

  companion object {
    // This list is fixed; the IDE finds manipulators through an extension point, so plug-ins can
    // add their own.
    private val manipulators: List<InlineCompletionElementManipulator> = listOf(
      Of(InlineCompletionGrayTextElement::class.java) { e, s, t -> InlineCompletionGrayTextElement(e.text.substring(s, t)) },
      Of(InlineCompletionTextElement::class.java) { e, s, t -> InlineCompletionTextElement(e.text.substring(s, t)) { editor -> (e as InlineCompletionTextElement).getAttributes(editor) } },
      Of(InlineCompletionSkipTextElement::class.java) { e, s, t -> InlineCompletionSkipTextElement(e.text.substring(s, t)) },
    )

    @JvmStatic
    fun getApplicable(element: InlineCompletionElement): InlineCompletionElementManipulator? = manipulators.firstOrNull { it.isApplicable(element) }
  }

  private class Of(private val clazz: Class<*>, private val cut: (InlineCompletionElement, Int, Int) -> InlineCompletionElement) : InlineCompletionElementManipulator {
    override fun isApplicable(element: InlineCompletionElement): Boolean = clazz.isInstance(element)
    override fun substring(element: InlineCompletionElement, startOffset: Int, endOffset: Int): InlineCompletionElement? =
      if (startOffset >= endOffset) null else cut(element, startOffset, endOffset)
  }
}

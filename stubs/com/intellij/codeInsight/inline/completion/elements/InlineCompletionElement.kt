// Stand-in for the IDE's inline completion elements: pieces of the gray text a suggestion shows.
package com.intellij.codeInsight.inline.completion.elements

interface InlineCompletionElement {
  val text: String
}

open class InlineCompletionGrayTextElement(override val text: String) : InlineCompletionElement

// Stand-in for the IDE's inline completion suggestion update manager: how a shown variant follows the user's typing.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator

interface InlineCompletionSuggestionUpdateManager {
  fun update(event: InlineCompletionEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult

  sealed interface UpdateResult {
    class Changed(val snapshot: InlineCompletionVariant.Snapshot) : UpdateResult
    object Same : UpdateResult
    object Invalidated : UpdateResult
  }

  /** Typing what the variant shows cuts it; a lookup event invalidates it unless [updateWhileNoVariants] says otherwise. */
  abstract class Default : InlineCompletionSuggestionUpdateManager {
    override fun update(event: InlineCompletionEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult = when (event) {
      is InlineCompletionEvent.DocumentChange -> onDocumentChange(event, variant)
      is InlineCompletionEvent.InlineLookupEvent -> onLookupEvent(event, variant)
      else -> UpdateResult.Invalidated
    }

    open fun updateWhileNoVariants(event: InlineCompletionEvent): Boolean = event is InlineCompletionEvent.DocumentChange

    open fun onDocumentChange(event: InlineCompletionEvent.DocumentChange, variant: InlineCompletionVariant.Snapshot): UpdateResult {
      val typed = event.typing.typed
      val text = variant.elements.joinToString("") { it.text }
      if (!text.startsWith(typed)) return UpdateResult.Invalidated
      return UpdateResult.Changed(variant.copy(truncateFirst(variant.elements, typed.length)))
    }

    open fun onLookupEvent(event: InlineCompletionEvent.InlineLookupEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult = UpdateResult.Same

    private fun truncateFirst(elements: List<InlineCompletionElement>, length: Int): List<InlineCompletionElement> {
      var left = length
      val result = mutableListOf<InlineCompletionElement>()
      for (element in elements) {
        if (left >= element.text.length) { left -= element.text.length; continue }
        val rest = if (left > 0) InlineCompletionElementManipulator.getApplicable(element)?.substring(element, left, element.text.length) else element
        left = 0
        if (rest != null) result += rest
      }
      return result
    }
  }
}

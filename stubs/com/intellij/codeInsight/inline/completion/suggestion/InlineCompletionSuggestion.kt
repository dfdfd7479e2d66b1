// Stand-in for the IDE's inline completion suggestions and their variants.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface InlineCompletionSuggestion {
  suspend fun getVariants(): List<InlineCompletionVariant>

  object Empty : InlineCompletionSuggestion {
    override suspend fun getVariants(): List<InlineCompletionVariant> = emptyList()
  }
}

interface InlineCompletionVariant {
  val data: UserDataHolderBase
  val elements: Flow<InlineCompletionElement>

  /** A variant as it is shown now. */
  data class Snapshot(val data: UserDataHolderBase, val elements: List<InlineCompletionElement>, val index: Int = 0) {
    fun copy(elements: List<InlineCompletionElement>): Snapshot = Snapshot(data, elements, index)
  }

  companion object {
    fun build(data: UserDataHolderBase = UserDataHolderBase(), elements: Flow<InlineCompletionElement> = emptyFlow()): InlineCompletionVariant =
      object : InlineCompletionVariant {
        override val data = data
        override val elements = elements
      }
  }
}

abstract class InlineCompletionSingleSuggestion : InlineCompletionSuggestion {
  companion object {
    fun build(data: UserDataHolderBase = UserDataHolderBase(), elements: Flow<InlineCompletionElement>): InlineCompletionSingleSuggestion =
      object : InlineCompletionSingleSuggestion() {
        override suspend fun getVariants(): List<InlineCompletionVariant> = listOf(InlineCompletionVariant.build(data, elements))
      }
  }
}

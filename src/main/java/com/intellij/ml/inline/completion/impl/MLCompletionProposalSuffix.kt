package com.intellij.ml.inline.completion.impl

import com.intellij.openapi.util.TextRange

/**
 * The text shown after a proposal to close what it opens, e.g. ")" for "foo(a".
 */
data class MLCompletionProposalSuffix(val components: List<ClosingComponent>, val presentation: String = components.joinToString("") { it.text }) {

  // Trims only the shown text and keeps the components as they are; dropping the whole
  // presentation or more gives EMPTY, e.g. dropLast(1) on ")" is EMPTY.
  fun dropLast(length: Int): MLCompletionProposalSuffix =
    if (length >= presentation.length) EMPTY else copy(presentation = presentation.dropLast(length))

  sealed class ClosingComponent {
    abstract val text: String

    /** A closer for something that the proposal opens at [range]. */
    sealed class Contained : ClosingComponent() {
      abstract val range: TextRange
    }

    data class Enclosure(override val text: String, override val range: TextRange) : Contained()

    data class Other(override val text: String, override val range: TextRange, val withAuthorSpace: Boolean = false) : Contained()
  }

  companion object {
    val EMPTY: MLCompletionProposalSuffix = MLCompletionProposalSuffix(emptyList())
  }
}

package com.intellij.ml.llm.completion.cloud.client

/**
 * A piece of a streamed completion that never crosses a line break: a [Line] ends with its line break,
 * a [Part] is the start of a line whose end has not arrived yet.
 */
sealed class StreamingParts {
  /**
   * From chunkByParts it is never empty: a Line holds at least its line break, a Part at least one
   * character.
   */
  abstract val content: String

  data class Line(override val content: String) : StreamingParts()

  data class Part(override val content: String) : StreamingParts()
}

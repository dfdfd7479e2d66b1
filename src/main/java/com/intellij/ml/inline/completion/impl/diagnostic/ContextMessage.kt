/*
 * Session diagnostic payload holding the text around a position, a file path, the assembly time
 * and the context items.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import kotlin.time.Duration
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public data class ContextMessage(
  val timeToAssemble: Duration,
  val prefix: String,
  val suffix: String,
  val filepath: String,
  val items: List<Item>
) : SessionMessagePayload() {
  /**
   * One context entry, with its source path, type label, text and token count.
   */
  public data class Item(
    val filepath: String,
    val type: String,
    val content: String,
    val tokenCount: Int
  )
}

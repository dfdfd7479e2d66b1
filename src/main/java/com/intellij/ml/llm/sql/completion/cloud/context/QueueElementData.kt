/*
 * Holds a queue entry's name, extra priority and level, and merges two entries for the same name.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

/**
 * Bfs queue processing states
 */
data class QueueElementData(val name: String, val extraPriority: ExtraPriority, val level: Int) {
  /**
   * Keeps this name, the higher priority and the lower level; levels 3 and 1 merge to 1.
   */
  fun merge(other: QueueElementData) =
    QueueElementData(
      this.name,
      maxOf(this.extraPriority, other.extraPriority),
      minOf(this.level, other.level)
    )
}

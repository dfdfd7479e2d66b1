/*
 * Immutable record of one logged request: only id, state and type are required, and every other
 * field defaults to null or to empty results.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.ml.inline.completion.impl.diagnostic.PluginCacheType
import java.time.Instant

data class MLCompletionLogItem(
  val id: Long,
  val state: State,
  val type: DiagnosticItemType,

  val client: String? = null,
  val pluginCacheType: PluginCacheType? = null,

  val results: Results = Results(),

  val start: Instant? = null,
  val finished: Instant? = null
) {
  enum class State {
    IN_PROGRESS, FAILED, SUCCEEDED
  }

  /**
   * Counts default to null, so a count that was never set differs from zero.
   */
  data class Results(
    val proposed: Int? = null,
    val shown: Int? = null
  )
}

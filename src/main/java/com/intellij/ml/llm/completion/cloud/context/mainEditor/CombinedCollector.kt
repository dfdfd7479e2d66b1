/*
 * Merges several collectors into one that runs them in list order and chains their flows.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapConcat

/** Combines multiple context collectors together. */
class CombinedCollector(val name: String, val collectors: List<ContextCollector>) : ContextCollector {
  override val id: String get() = name

  /**
   * flatMapConcat drains each collector's flow before starting the next, and an empty list gives
   * an empty flow.
   */
  override suspend fun collect(request: CloudCompletionRequest): Flow<ContextItem> =
    collectors.asFlow().flatMapConcat { it.collect(request) }
}

/*
 * Wraps a shared context collector with an order and a name, and delegates its id and its
 * collection to the wrapped collector.
 */
package com.intellij.ml.llm.yaml.completion.context

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextItem
import kotlinx.coroutines.flow.Flow

interface YamlContextCollector : ContextCollector {
  /**
   * The lowest value is chosen when no registry option selects a collector.
   */
  val order: Int
  val name: String
  val collector: ContextCollector

  override val id: String get() = collector.id

  override suspend fun collect(request: CloudCompletionRequest): Flow<ContextItem> = collector.collect(request)
}

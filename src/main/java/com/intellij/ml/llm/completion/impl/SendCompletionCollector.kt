/*
 * Collector that forwards the content of each received stream item downstream.
 */
package com.intellij.ml.llm.completion.impl

import ai.grazie.model.llm.data.stream.LLMStreamData
import kotlinx.coroutines.flow.FlowCollector

class SendCompletionCollector<T>(val downstream: FlowCollector<@JvmWildcard String>) : FlowCollector<@JvmWildcard T> {
  override suspend fun emit(value: @JvmWildcard T) {
    // This cast throws ClassCastException for any item that is not LLMStreamData.
    downstream.emit((value as LLMStreamData).content)
  }
}

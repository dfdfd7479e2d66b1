package com.intellij.ml.llm.completion.impl

import ai.grazie.model.llm.data.stream.LLMStreamData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a stream of [LLMStreamData] to the stream of their textual content.
 */
class CloudCompletionViaChatNetworkImplSendCompletionInlinedMapClosure(private val upstream: Flow<@JvmWildcard LLMStreamData>) : Flow<@JvmWildcard String> {
  /**
   * Each collection starts a fresh collection of the upstream, so the flow stays cold and values
   * pass through in order.
   */
  override suspend fun collect(collector: FlowCollector<@JvmWildcard String>) {
    upstream.collect(SendCompletionCollector(collector))
  }
}

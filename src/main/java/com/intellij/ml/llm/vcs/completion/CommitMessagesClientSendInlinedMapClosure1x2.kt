package com.intellij.ml.llm.vcs.completion

import ai.grazie.model.llm.data.stream.LLMStreamData
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands the text of each chunk of the LLM service's stream to [collector].
 */
class CommitMessagesClientSendInlinedMapClosure1x2(private val collector: FlowCollector<String>) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // Any value other than LLMStreamData fails here with a ClassCastException.
    collector.emit((value as LLMStreamData).content)
  }
}

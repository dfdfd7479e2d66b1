/*
 * Presents an untyped Flow<Any?> source as a Flow<String>.
 */
package com.intellij.ml.llm.vcs.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CommitMessagesClientSendInlinedMapClosure(private val source: Flow<Any?>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Each collection collects the source afresh, wrapping the downstream collector in
    // CommitMessagesClientSendInlinedMapClosure1x2.
    source.collect(CommitMessagesClientSendInlinedMapClosure1x2(collector))
  }
}

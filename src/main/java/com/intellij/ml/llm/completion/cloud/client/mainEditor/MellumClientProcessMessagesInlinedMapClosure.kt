/*
 * Lazily turns a flow of raw values into MellumMessage objects, since each collect call decodes
 * upstream items through ProcessMessagesMapCollector.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MellumClientProcessMessagesInlinedMapClosure(private val flow: Flow<Any?>) : Flow<MellumMessage> {
  override suspend fun collect(collector: FlowCollector<MellumMessage>) {
    flow.collect(ProcessMessagesMapCollector(collector))
  }
}

/*
 * Decodes the content of each upstream TaskStreamText as JSON into a MellumMessage and forwards
 * the result downstream.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.task.data.v3.TaskStreamText

import kotlinx.coroutines.flow.FlowCollector

class ProcessMessagesMapCollector(private val collector: FlowCollector<MellumMessage>) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // This cast throws ClassCastException on any other value, so upstream must already be
    // filtered.
    val message = value as TaskStreamText
    val content = message.content
    val messageV2 = MellumClient.json.decodeFromString(MellumMessage.serializer(), content)
    collector.emit(messageV2)
  }
}

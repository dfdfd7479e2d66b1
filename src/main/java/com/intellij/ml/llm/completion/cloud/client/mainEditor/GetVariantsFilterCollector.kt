/*
 * Passes through only TaskStreamText values to the wrapped collector, silently dropping every
 * other upstream value, including null.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.model.task.data.v3.TaskStreamText

import kotlinx.coroutines.flow.FlowCollector

class GetVariantsFilterCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    if (value is TaskStreamText) {
      collector.emit(value)
    }
  }
}

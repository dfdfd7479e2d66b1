/*
 * Wraps a flow so that each collection subscribes upstream through GetVariantsFilterCollector,
 * leaving only TaskStreamText values downstream.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MellumClientGetVariantsInlinedFilterIsInstanceClosure(private val flow: Flow<Any?>) : Flow<Any?> {
  override suspend fun collect(collector: FlowCollector<Any?>) {
    flow.collect(GetVariantsFilterCollector(collector))
  }
}

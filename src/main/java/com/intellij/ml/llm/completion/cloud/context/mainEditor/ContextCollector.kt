/*
 * Defines sources of context items for a completion request, each identified by `id` and by
 * default capped at 3 files, and provides `EMPTY`, whose flow yields nothing.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface ContextCollector {
  companion object {
    val EMPTY = object : ContextCollector {
      override val id: String = "File"
      override suspend fun collect(request: CloudCompletionRequest): Flow<ContextItem> = emptyFlow()
    }
  }

  val id: String
  val maxFiles: Int get() = 3
  suspend fun collect(request: CloudCompletionRequest): Flow<ContextItem>
}

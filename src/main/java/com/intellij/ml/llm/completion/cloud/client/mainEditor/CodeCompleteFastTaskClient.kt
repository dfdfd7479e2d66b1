/*
 * Turns a completion context into fast-completion task parameters, sends them, and streams back
 * only the text pieces of the reply.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.gen.tasks.code.complete.llm.fast.CodeCompleteFastTaskParams
import ai.grazie.gen.tasks.code.complete.llm.fast.ContextItem
import ai.grazie.model.task.data.v3.TaskStreamText
import ai.grazie.model.task.id.TaskTag

import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.impl.CloudCompletionFastNetworkImpl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

internal class CodeCompleteFastTaskClient(override var taskTag: TaskTag? = null) : CodeCompleteTaskClient() {
  override val name: String = "Generic Fast"

  override suspend fun sendCompletionTask(context: CloudCompletionContext): Flow<String> {
    val prefix = context.prefix.string
    val suffix = context.suffix.string
    val filepath = context.filepath.string

    // Each context item is copied field by field into the task's own item type.
    val items = context.items.map { ContextItem(it.origin, it.filepath, it.content) }
    val params = CodeCompleteFastTaskParams(prefix, suffix, filepath, items)

    // A null taskTag sends a null tag.
    val dataStream = CloudCompletionFastNetworkImpl.sendFastCompletionTask(context.requestSnapshot.project, taskTag?.tag, params)
    // Other event types are dropped, so the flow emits text content in arrival order.
    return dataStream.filterIsInstance<TaskStreamText>().map { it.content }
  }
}

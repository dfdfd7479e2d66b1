/*
 * Sends a fast code-completion request. The params are converted to task call data and sent
 * through the shared provider client with an optional tag. The response stream is returned wrapped
 * by assertCollectedOnce.
 */
package com.intellij.ml.llm.completion.impl

import ai.grazie.gen.tasks.code.complete.llm.fast.CodeCompleteFastTaskParams
import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.id.TaskTag
import com.intellij.ml.inline.completion.api.CloudCompletionFastNetworkAPI
import com.intellij.ml.llm.completion.cloud.client.CompletionStreamingUtils
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import com.intellij.ml.llm.grazie.adapters.tasksFacade.CodeCompleteFastTaskCallDataBuilder
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

object CloudCompletionFastNetworkImpl : CloudCompletionFastNetworkAPI<CodeCompleteFastTaskParams, TaskStreamData> {

  override suspend fun sendFastCompletionTask(
    project: Project,
    tag: String?,
    data: CodeCompleteFastTaskParams
  ): Flow<TaskStreamData> {
    val callData = CodeCompleteFastTaskCallDataBuilder(data).build()

    val client = AiaLlmProviderClient.getClient()

    // A null tag stays null instead of being wrapped in TaskTag. A null response from the client
    // becomes an empty flow, so callers see no items rather than null.
    return client.sendTaskCallDataRequest(
      project = project,
      taskData = callData,
      tag = tag?.let(::TaskTag)
    )?.let { CompletionStreamingUtils.assertCollectedOnce(it) } ?: emptyFlow()
  }
}

/*
 * Routes completion to MellumClient when the request's language kit prefers Mellum and the
 * inherited task-backed check accepts the Mellum task ID.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskDescriptor
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.taskId
import ai.grazie.model.task.library.v2.Default
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MellumClient
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
open class MellumSelectionStrategy : TaskBackedClientStrategy() {
  override fun getTaskID(): TaskID = taskId(CodeCompleteMellumTaskDescriptor, Default.tag)

  /**
   * prefersMellum is checked first, so the inherited check runs only for requests that the
   * language kit marks for Mellum.
   */
  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean =
    if (request.languageKit.prefersMellum(request)) super.isApplicable(request, profiles)
    else false

  /**
   * The return type is narrowed to non-null: once the strategy applies, selection always yields
   * MellumClient.
   */
  override suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*> =
    MellumClient
}

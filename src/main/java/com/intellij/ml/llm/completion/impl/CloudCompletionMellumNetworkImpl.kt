/*
 * Sends a Mellum code-completion request, choosing between a web-language payload and the standard
 * payload from the file's extension. The routing decision comes from the MellumRouting service.
 * The built call data goes through the shared provider client, and the response stream is wrapped
 * like the fast variant.
 */
package com.intellij.ml.llm.completion.impl

import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskParams
import ai.grazie.model.task.data.v3.TaskStreamData
import com.intellij.ml.inline.completion.api.CloudCompletionMellumNetworkAPI
import com.intellij.ml.llm.completion.cloud.client.CompletionStreamingUtils
import com.intellij.ml.llm.completion.cloud.kit.universal.MellumRouting
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import com.intellij.ml.llm.grazie.adapters.tasksFacade.CodeCompleteMellumTaskCallDataBuilder
import com.intellij.ml.llm.grazie.adapters.tasksFacade.CodeCompleteMellumWebTaskCallDataBuilder
import com.intellij.ml.llm.grazie.adapters.tasksFacade.PrivacySafeTaskCallData
import com.intellij.ml.llm.grazie.util.CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

object CloudCompletionMellumNetworkImpl : CloudCompletionMellumNetworkAPI<CodeCompleteMellumTaskParams, TaskStreamData> {
  override suspend fun sendMellumCompletionTask(
    project: Project,
    params: CodeCompleteMellumTaskParams
  ): Flow<TaskStreamData> {
    val callData = buildTaskData(params)

    val client = AiaLlmProviderClient.getClient()

    // When the client returns null, callers get an empty flow, never null.
    return client.sendTaskCallDataRequest(
      project = project,
      taskData = callData,
    )?.let { CompletionStreamingUtils.assertCollectedOnce(it) } ?: emptyFlow()
  }

  private fun buildTaskData(params: CodeCompleteMellumTaskParams): PrivacySafeTaskCallData {
    // A true result converts the params to the web-language form before building. A false result
    // builds straight from the original params.
    return when (shouldBeCalledMellumWeb(params)) {
      true -> {
        val paramsForWebLanguage = CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl.Companion.of(params)
        CodeCompleteMellumWebTaskCallDataBuilder(paramsForWebLanguage).build()
      }
      false -> CodeCompleteMellumTaskCallDataBuilder(params).build()
    }
  }

  private fun shouldBeCalledMellumWeb(params: CodeCompleteMellumTaskParams): Boolean {
    // Takes the text after the last dot, so "src/app.ts" gives "ts" and "lib.tar.gz" gives "gz". A
    // path with no dot, such as "Makefile", yields the whole string, and MellumRouting judges that
    // string as the extension.
    val fileExtension = params.filepath.substringAfterLast(".")
    return service<MellumRouting>().isLanguageSupportedByMellumWeb(fileExtension)
  }
}

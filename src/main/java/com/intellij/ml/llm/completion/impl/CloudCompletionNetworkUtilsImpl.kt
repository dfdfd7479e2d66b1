/*
 * Maps cloud completion's task and profile identifiers onto the profile service's availability
 * lists, converting each between API and internal forms with the to() extension.
 */
package com.intellij.ml.llm.completion.impl

import com.intellij.ml.inline.completion.api.CloudCompletionNetworkUtilsAPI
import com.intellij.ml.inline.completion.api.LlmIdEx
import com.intellij.ml.inline.completion.api.TaskIdEx
import com.intellij.ml.llm.completion.cloud.client.to
import com.intellij.ml.llm.core.models.LlmProfileService
import com.intellij.openapi.components.service

object CloudCompletionNetworkUtilsImpl : CloudCompletionNetworkUtilsAPI {
  override suspend fun isSupported(task: TaskIdEx): Boolean {
    // Converts the API task id to the internal form first, since availability is checked against
    // the service's own task list.
    return service<LlmProfileService>().getAvailableTasks().contains(task.to())
  }

  override suspend fun getAvailableCompletionProfiles(): List<LlmIdEx> {
    // Keeps the service's order and converts every profile id back to the API form.
    return service<LlmProfileService>().getAvailableCompletionProfiles().map { llmId -> llmId.to() }
  }
}

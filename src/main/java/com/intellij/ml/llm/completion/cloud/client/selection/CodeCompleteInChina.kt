/*
 * Selects the fast code-completion task client when the default-tagged fast task is supported but
 * its alibaba-tagged variant is not. isApplicable computes that decision and, behind a registry
 * flag, logs the profiles, region, available tasks and decision before returning it. resolveClient
 * then returns the shared fast task client whatever the request.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.gen.tasks.code.complete.llm.fast.CodeCompleteFastTaskDescriptor
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.id.taskId
import ai.grazie.model.task.library.v2.Default
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.RegionSettings
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.CodeCompleteTaskClient
import com.intellij.ml.llm.core.models.LlmProfileService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class CodeCompleteInChina : TaskBackedClientStrategy() {
  override fun getTaskID(): TaskID = taskId(CodeCompleteFastTaskDescriptor, Default.tag)

  /**
   * Read from the registry on every call, so a change applies on the next isApplicable call.
   */
  private val extensiveLoggingEnabled: Boolean
    get() = Registry.get("completion.cloud.loggingForAvailability").asBoolean()

  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean {
    // Same task descriptor as getTaskID, with only the tag replaced.
    val alibabaTag = getTaskID().copy(tag = TaskTag("alibaba-code-completion"))
    // applicable when the default task is supported but the alibaba-tagged one is not
    val decision = getTaskID().isSupported() && !alibabaTag.isSupported()

    if (extensiveLoggingEnabled) {
      // A new logger is built on each call, and only while logging is enabled.
      val logger = MLCompletionLogger(
        Logger.getInstance(CodeCompleteInChina::class.java),
        MLCompletionLogger.FeatureType.Completion
      )
      logger.info("Available profiles: ${profiles.joinToString(", ")}")
      logger.info("Region: ${RegionSettings.getRegion()}")
      val service = ApplicationManager.getApplication().getService(LlmProfileService::class.java)
      // With logging on, a missing LlmProfileService makes isApplicable throw instead of returning
      // the decision it has already computed.
      if (service == null) {
        throw RuntimeException("Cannot find service ${LlmProfileService::class.java.name} (classloader=${LlmProfileService::class.java.classLoader}, client=${ClientId.currentOrNull})")
      }
      val tasks = service.getAvailableTasks()
      logger.info("Available tasks:" + tasks.joinToString(separator = "\n"))
      logger.info("Task to check: ${getTaskID()}, decision: $decision")
    }

    return decision
  }

  /**
   * Ignores the request and profiles, and the returned client is never null.
   */
  override suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*>? =
    CodeCompleteTaskClient.Companion.fast
}

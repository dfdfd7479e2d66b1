/*
 * Routes plain-text files to GrazieProCompletionClient through the one-line text completion task
 * with the Default tag. A request qualifies only when both text feature toggles are on, the file
 * type is plain text, and the inherited main-editor and task-support checks pass. The local checks
 * run first, so other files skip the suspending support lookup.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.gen.tasks.text.complete.oneLine.trfNlc.TextOneLineCompleteTaskDescriptor
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.taskId
import ai.grazie.model.task.library.v2.Default
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.GrazieProCompletionClient
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles
import com.intellij.openapi.fileTypes.PlainTextFileType
import org.jetbrains.annotations.ApiStatus

/**
 * Selection logic for text-based completion in terms of TEXT_ONE_LINE_COMPLETE task
 */
@ApiStatus.Internal
class TextCompletionStrategy : TaskBackedClientStrategy() {

  override fun getTaskID(): TaskID =
    taskId(TextOneLineCompleteTaskDescriptor, Default.tag)

  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean {
    return if (isApplicableForText(request)) {
      super.isApplicable(request, profiles)
    } else {
      false
    }
  }

  /**
   * Always returns the same client. The profiles list is ignored, so the configured profiles never
   * change this choice.
   */
  override suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*> {
    return GrazieProCompletionClient
  }

  /**
   * Both toggles must be enabled. A file whose type is not PlainTextFileType, such as a Kotlin
   * source, returns false.
   */
  private fun isApplicableForText(request: CloudCompletionRequest): Boolean =
      FeatureToggles.completionInTextFileEnabled &&
      FeatureToggles.useGrazieForTextCompletionInText &&
      request.parameters.file.fileType is PlainTextFileType
}

// Stand-in for the AI core plug-in's profile service: the tasks and completion profiles that the signed-in account may use.
package com.intellij.ml.llm.core.models

import ai.grazie.gen.tasks.code.complete.llm.fast.CodeCompleteFastTaskDescriptor
import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskDescriptor
import ai.grazie.gen.tasks.text.complete.oneLine.trfNlc.TextOneLineCompleteTaskDescriptor
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.taskId
import ai.grazie.model.task.library.v2.Default
import com.intellij.openapi.components.Service

/** The profile of the stand-in LLM service's completion model. */
val INLINE_COMPLETION_PROFILE: LLMProfileID = LLMProfileID("inline-completion")

@Service
class LlmProfileService {
  /** The stand-in LLM service serves the code model, the fast code task and one-line text completion. */
  var availableTasks: List<TaskID> = listOf(
    taskId(CodeCompleteMellumTaskDescriptor, Default.tag),
    taskId(CodeCompleteFastTaskDescriptor, Default.tag),
    taskId(TextOneLineCompleteTaskDescriptor, Default.tag),
  )

  var completionProfiles: List<LLMProfileID> = listOf(INLINE_COMPLETION_PROFILE)

  /** The profile that answers [promptId]: the stand-in service's one completion model, whichever profiles the account lists. */
  fun getLlmProfileId(promptId: LLMPromptID): LLMProfileID = INLINE_COMPLETION_PROFILE

  suspend fun getAvailableTasks(): List<TaskID> = availableTasks

  suspend fun getAvailableCompletionProfiles(): List<LLMProfileID> = completionProfiles
}

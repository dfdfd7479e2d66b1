/*
 * Declares a generic contract for completion through a chat model. toCompletionChat builds a Chat
 * from optional system and user texts, sendChat streams a reply to a Prompt, and sendCompletion
 * streams text for a prefix and suffix pair.
 */
package com.intellij.ml.inline.completion.api

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use CloudCompletionViaChatNetworkImpl instead", ReplaceWith("CloudCompletionViaChatNetworkImpl"))
@ApiStatus.Internal
interface CloudCompletionViaChatNetworkAPI<Chat, Prompt> {
  fun toCompletionChat(system: PStringEx?, user: PStringEx?): Chat
  /**
   * Both send methods take the prompt's LlmPromptIdEx and return a Flow of strings.
   */
  suspend fun sendChat(project: Project, promptId: LlmPromptIdEx, message: Prompt): Flow<String>
  suspend fun sendCompletion(project: Project, promptId: LlmPromptIdEx, prefix: PStringEx, suffix: PStringEx): Flow<String>

  companion object {
    // Blocked for Kotlin callers at compile time, and it throws NotImplementedError if reached.
    @Deprecated("will be rollbacked after AIA april release", level = DeprecationLevel.ERROR)
    fun <Chat, Prompt> getInstance(): CloudCompletionViaChatNetworkAPI<Chat, Prompt> {
      TODO("left for compatibility due to fast releases")
    }
  }
}

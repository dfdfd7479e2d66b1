package com.intellij.ml.inline.completion.api

import org.jetbrains.annotations.ApiStatus

/**
 * Id of a prompt of the LLM service.
 */
@ApiStatus.Internal
data class LlmPromptIdEx(val id: String)

/**
 * Id of a model profile of the LLM service.
 */
@ApiStatus.Internal
data class LlmIdEx(val id: String)

/**
 * Id of a task of the LLM service: its name and tag.
 */
@ApiStatus.Internal
data class TaskIdEx(val name: String, val tag: String)

/**
 * A prompt that turns into a chat message of type [C].
 */
@ApiStatus.Internal
interface CloudPrompt<C> {
  fun toChatMessage(): C
}

/*
 * Sends a prompt message as a completion chat and filters the streamed response, removing the
 * listed extra tokens from every part before it is emitted.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.llm.completion.cloud.client.StreamingParts
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.impl.CloudCompletionViaChatNetworkImpl
import com.intellij.ml.llm.grazie.adapters.LLMChatPrivacySafe
import com.intellij.util.text.nullize

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class PromptWithExtraTokens(
  val message: PStringEx,
  val extraTokens: List<String>,
) : CompletionChatTemplate.Prompt {

  override fun toChatMessage(): LLMChatPrivacySafe {
    return CloudCompletionViaChatNetworkImpl.toCompletionChat(null, message)
  }

  override suspend fun postProcess(kit: CloudCompletionLanguageKit, response: Flow<StreamingParts>): Flow<StreamingParts> {
    return flow {
      response.collect {
        // A part that is empty after removal is skipped; return@collect moves on to the next part
        // and does not end the flow.
        val newContent = it.content
          .removeExtraTokens(extraTokens)
          .nullize()
          ?: return@collect

        // A part reduced to a single newline is also dropped.
        if (newContent != "\n") {
          emit(
            when (newContent) {
              // Unchanged parts are re-emitted as the same object, and changed ones as a new Line
              // holding the stripped text.
              it.content -> it
              else -> StreamingParts.Line(content = newContent)
            }
          )
        }
      }
    }
  }
}

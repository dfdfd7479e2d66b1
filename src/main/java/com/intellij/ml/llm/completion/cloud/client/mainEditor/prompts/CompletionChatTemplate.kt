/*
 * Turns a completion context into a chat prompt and cuts the streamed answer short. compose yields
 * a Prompt, whose postProcess feeds each part's text into one builder and one criterion from
 * stoppingCriterion. It drops the part that trips the criterion and everything after it. The
 * default criterion tracks brace nesting.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.inline.completion.api.CloudPrompt
import com.intellij.ml.llm.completion.cloud.client.StreamingParts
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.grazie.adapters.LLMChatPrivacySafe
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.withIndex

interface CompletionChatTemplate {
  fun compose(
    kit: CloudCompletionLanguageKit,
    context: CloudCompletionContext,
  ): Prompt

  interface Prompt: CloudPrompt<LLMChatPrivacySafe> {
    override fun toChatMessage(): LLMChatPrivacySafe
    /**
     * Null means the prompt has no prefix/suffix form.
     */
    fun toFim(): Pair<String, String>? = null

    fun stoppingCriterion(kit: CloudCompletionLanguageKit): Stopping = Stopping.DEFAULT

    suspend fun postProcess(kit: CloudCompletionLanguageKit, response: Flow<StreamingParts>): Flow<StreamingParts> {
      // The criterion is fetched once per call; the DEFAULT getter builds a new NestedCriterion
      // each time, so nesting state belongs to one response.
      val criterion = stoppingCriterion(kit).criterion
      val builder = StringBuilder()
      // The first part always passes, but it is added to the builder and its braces
      // are counted.
      return response.withIndex().takeWhile { (index, part) ->
        val stream = builder.append(part.content)
        val stop = criterion.shouldStop(stream, part.content)
        if (index == 0) return@takeWhile true

        // The part that triggers the stop is itself excluded.
        stop.not()
      }.map { it.value }
    }

    val stopTokens: List<String>
      get() = listOf("\n\n");
  }

  interface Stopping {
    val criterion: Criterion

    interface Criterion {
      fun shouldStop(stream: StringBuilder, token: String): Boolean
    }

    companion object {
      val DEFAULT: Stopping = object: Stopping {
        override val criterion: Criterion
          get() = NestedCriterion()
      }

      class NestedCriterion: Criterion {
        private var nestingLevel = 0

        /**
         * Each part moves the level by at most one per direction however many braces it holds, and
         * "}{" nets zero. Parts "{", "{", "}", "}", "}" give levels 1, 2, 1, 0, -1, stopping at
         * the fifth.
         */
        override fun shouldStop(stream: StringBuilder, token: String): Boolean {
          if (token.contains("}")) nestingLevel--
          if (token.contains("{")) nestingLevel++

          if (nestingLevel < 0) return true
          // More than four open levels also stops.
          if (nestingLevel > 4) return true

          return false
        }
      }
    }
  }
}

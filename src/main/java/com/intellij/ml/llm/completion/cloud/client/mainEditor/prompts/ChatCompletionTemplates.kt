package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.privacy.PString

/**
 * Also a stop token, so a model that writes the mark again ends its completion there.
 */
private const val CARET = "<CARET>"

/**
 * The prompt of a general chat model: the instructions, the context files wrapped in code tags while they fit
 * into the [budget] left after the prefix and the suffix, then the current file with a caret mark.
 */
class OpenAICompletionTemplate(val budget: Int) : CompletionChatTemplate {
  override fun compose(kit: CloudCompletionLanguageKit, context: CloudCompletionContext): CompletionChatTemplate.Prompt =
    chatPrompt(budget, context)
}

/**
 * The same prompt for a model with a context window of [contextSize] characters.
 */
class GeminiFlashCompletionTemplate(val contextSize: Int) : CompletionChatTemplate {
  override fun compose(kit: CloudCompletionLanguageKit, context: CloudCompletionContext): CompletionChatTemplate.Prompt =
    chatPrompt(contextSize, context)
}

private fun chatPrompt(budget: Int, context: CloudCompletionContext): CompletionChatTemplate.Prompt {
  // The same budget bounds both the prefix and the suffix; what they leave is for attachments.
  val (prefix, suffix, leftBudget) = trimFim(budget, budget, context)
  var charBudget = leftBudget
  // Stops at the first attachment that overdraws: with 100 left and sizes 40, 50, 30, the first
  // two go in and the 30 and everything after are dropped.
  val attachments = context.format().takeWhile { charBudget -= it.length; charBudget >= 0 }.toList()
  val message = buildString {
    appendLine("You are a code completion assistant.")
    appendLine("Write only the code that goes at $CARET in the current file: no explanation, no code fences, no text before or after it.")
    if (attachments.isNotEmpty()) {
      appendLine("Relevant parts of other files:")
      attachments.forEach { append(it) }
    }
    appendLine("Current file: ${context.filepath.string}")
    wrapWith(tag = "code") {
      append(prefix).append(CARET).append(suffix).appendLine()
    }
  }
  // The caret mark and the code fence end the completion, as the instructions forbid both.
  return PromptWithExtraTokens(PString(message), listOf(CARET, "```"))
}

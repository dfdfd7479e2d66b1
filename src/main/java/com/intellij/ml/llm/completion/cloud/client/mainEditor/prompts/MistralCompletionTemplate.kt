/*
 * Composes a chat-style completion prompt. The current file's prefix and suffix are trimmed to the
 * budget first. Whatever budget remains is spent on context items in order. Everything is wrapped
 * in fixed instructions, and the PREFIX and SUFFIX markers are returned as extra tokens alongside
 * the message, which is logged at debug level.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.privacy.PString
import com.intellij.openapi.diagnostic.Logger

class MistralCompletionTemplate(val budget: Int) : CompletionChatTemplate {

  companion object {
    private const val PREFIX = "[PREFIX]"
    private const val SUFFIX = "[SUFFIX]"

    val logger = MLCompletionLogger(Logger.getInstance(this::class.java), MLCompletionLogger.FeatureType.Completion)

    /**
     * The getter builds a new list on every access.
     */
    private val extraTokens: List<String>
      get() = listOf(PREFIX,
                     SUFFIX)
  }


  private fun mistralFormat(context: CloudCompletionContext): Sequence<String> {
    return context.items.asSequence().map { item ->
      buildString {
        // Uses the same "+++++ path" header as the current file further down, so every file is
        // marked the same way.
        append("+++++ " + item.filepath).append("\n")
        append(item.content).append("\n")
      }
    }
  }

  override fun compose(kit: CloudCompletionLanguageKit, context: CloudCompletionContext): CompletionChatTemplate.Prompt {
    val (prefix, suffix, leftBudget) = trimFim(budget, budget, context)

    var charBudget = leftBudget.toInt()
    val contextItemsFormatted = mistralFormat(context)
    // context items are taken in order while they still fit into the remaining character budget
    val attachments = contextItemsFormatted.takeWhile { string ->
      charBudget -= string.length
      // Example: with charBudget 100 and items of 60 and 50 characters, the first leaves 40 and is
      // kept. The second drives it to -10, which stops the walk, so any later item is dropped even
      // if it is shorter.
      charBudget >= 0
    }.toList()

    val message = buildString {
      appendLine("You are a code completion assistant.")
      appendLine("You must continue the line of code with existing (if any) symbols without any changes to them and preserve indentation where appropriate.")
      appendLine("Don't generate any other text or explanation.")
      appendLine("Don't repeat code from the beginning of the scope, continue the last line in $PREFIX and the first line in $SUFFIX.")
      appendLine("If nothing should be inserted, output [STOP] and finish.")
      appendLine("Continue code from [CARET] to [SUFFIX]")
      appendLine("Relevant items from other files:")
      // The blank-line separators added here are not charged against charBudget.
      appendLine(attachments.joinToString(separator = "\n\n"))
      appendLine("Current file:")
      appendLine("+++++ ${context.filepath.string}")
      // The suffix comes before the prefix, and the prefix is followed by the caret marker, so the
      // insertion point ends the message.
      append("[SUFFIX]$suffix")
      appendLine()
      append("[PREFIX]$prefix")
      append("[CARET]")
    }

    logger.debug("Prompt:\n${message}")
    return PromptWithExtraTokens(PString(message), extraTokens)
  }

}

/*
 * Shapes completion context into prompt text and trims the text around the cursor to a size
 * budget. wrapWith puts builder output inside an XML-like tag, format renders each context item as
 * a filepath line plus a code block, and trimFim cuts the prefix to half and the suffix to a
 * quarter of the budget. All sizes are counted in characters, even where variables say tokens.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext

internal fun StringBuilder.wrapWith(tag: String, block: StringBuilder.() -> Unit): StringBuilder {
  return append("<$tag>").appendLine().apply(block)
    .appendLine("</$tag>")
}

private fun String.trimFromEnd(budget: Int): String {

  // A budget equal to the length still goes on to trim, and only a larger budget returns the text
  // as is.
  if (budget > length) return this

  var tokensSpent = 0

  // Whole lines are kept from the end while the running length stays below budget, and newlines
  // are not counted; with budget 10 and last lines of lengths 3, 5, 4, the lines of 4 and 5 (sum
  // 9) are kept and the 3 is dropped (sum 12).
  val fromTheEnd = lines().takeLastWhile { line ->
    tokensSpent += line.length
    tokensSpent < budget
  }

  return fromTheEnd.joinToString(prefix = "...\n", separator = "\n")
}

private fun String.trimFromStart(budget: Int): String {

  if (budget > length) return this

  var tokensSpent = 0

  // Same rule as trimFromEnd but from the first line, with the ellipsis marker placed after the
  // kept lines.
  val fromTheEnd = lineSequence().takeWhile { line ->
    tokensSpent += line.length
    tokensSpent < budget
  }

  return fromTheEnd.joinToString(postfix = "...\n", separator = "\n")
}

internal fun CloudCompletionContext.format(): Sequence<String> = items.asSequence().map { item ->
  StringBuilder().apply {
    appendLine("Filepath: ${item.filepath}")
    wrapWith(tag = "code") {
      appendLine(item.content)
    }
  }.toString()
}

/**
 * The returned count subtracts the trimmed texts' lengths, including the added ellipsis marker;
 * with initialBudget 100 the prefix gets 50 and the suffix 25.
 */
internal fun trimFim(initialBudget: Int, tokensLeft: Int, context: CloudCompletionContext): Triple<String, String, Int> {
  var tokenCounter = tokensLeft

  val quotaForPrefix = initialBudget / 2
  val trimmedPrefix = context.prefix.string.trimFromEnd(quotaForPrefix)
  tokenCounter -= trimmedPrefix.length

  val quotaForSuffix = initialBudget / 4
  val trimmedSuffix = context.suffix.string.trimFromStart(quotaForSuffix)
  tokenCounter -= trimmedSuffix.length

  return Triple(trimmedPrefix, trimmedSuffix, tokenCounter)
}

internal fun String.removeExtraTokens(tokens: List<String>): String {
  // Tokens are stripped one after another, each removing every occurrence.
  return tokens.fold(this) { acc, token -> acc.replace(token, "") }
}

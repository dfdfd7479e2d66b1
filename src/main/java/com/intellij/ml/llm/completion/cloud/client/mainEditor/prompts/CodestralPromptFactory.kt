/*
 * Builds a suffix-first fill-in-the-middle prompt. The suffix token and trimmed suffix come first,
 * then the prefix token. After it come each context file under a "+++++ " path header and finally
 * the current file's header and the trimmed prefix, so generation continues right after the
 * prefix.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CompletionFimTrimmer

object CodestralPromptFactory : FimPromptFactory {

  override val maxContextFiles = 12
  override val fimTemplate: FimTemplate =
    FimTemplate.SuffixPrefixMiddle(
      prefix = "[PREFIX]",
      suffix = "[SUFFIX]",
      middle = "",
      extraTokens = listOf("+++++ "),
    )

  override fun format(
    snapshot: CloudCompletionRequest.Snapshot,
    data: CompletionFimTrimmer.TrimmedFimData,
  ): String {
    val builder = StringBuilder()

    builder.append(fimTemplate.suffixToken)
    builder.append(data.suffix.string)

    builder.append(fimTemplate.prefixToken)

    // Each context file is its header line, its content, then a blank line as separator.
    for (item in data.items) {
      builder.append("+++++ ")
      builder.appendLine(item.filepath)
      builder.appendLine(item.content)
      builder.appendLine()
    }

    // The current file is written last so its prefix ends the prompt.
    builder.append("+++++ ")
    builder.appendLine(data.filePath.string)
    builder.append(data.prefix.string)

    return builder.toString()
  }
}

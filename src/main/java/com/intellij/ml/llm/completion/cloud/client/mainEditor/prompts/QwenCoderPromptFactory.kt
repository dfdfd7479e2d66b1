/*
 * Formats Qwen coder prompts in a repository layout. A repo-name line comes first, then each
 * context file as a separator, its path and its content. Last come the current file's path and its
 * prefix and suffix, ending with the middle marker where the model continues.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CompletionFimTrimmer

internal object QwenCoderPromptFactory : FimPromptFactory {

  /**
   * Allows up to 12 context files, replacing the interface default of 0.
   */
  override val maxContextFiles: Int = 12

  override val fimTemplate: FimTemplate = FimTemplate.SuffixPrefixMiddle(
    "<|fim_prefix|>",
    "<|fim_suffix|>",
    "<|fim_middle|>",
    listOf(
      "<|file_sep|>",
      "<|fim_pad|>",
      "<|repo_name|>",
      "<|im_start|>",
      "<|im_end|>",
    )
  )

  private fun StringBuilder.encodeFilepath(path: String) {
    append("<|file_sep|>")
    append(path).appendLine()
  }

  override fun format(snapshot: CloudCompletionRequest.Snapshot, data: CompletionFimTrimmer.TrimmedFimData): String {
    return buildString {
      append("<|repo_name|>" + snapshot.project.name).appendLine()
      data.items.forEach {
        encodeFilepath(it.filepath)
        append(it.content).appendLine()
      }
      // The current file is encoded last, after all context items, so the prefix directly follows
      // its path.
      encodeFilepath(data.filePath.string)
      append("<|fim_prefix|>" + data.prefix.string)
      append("<|fim_suffix|>" + data.suffix.string)
      append("<|fim_middle|>")
    }
  }
}

/*
 * Builds a fill-in-the-middle prompt string from already-trimmed completion data in
 * suffix-prefix-middle order. Each context item comes first, with a filename header when it has a
 * path. Then come the current file's path, its suffix, its prefix, and finally the middle marker.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CompletionFimTrimmer

object MellumPromptFactory : FimPromptFactory {

  override val maxContextFiles: Int = 12

  override val fimTemplate: FimTemplate = FimTemplate.SuffixPrefixMiddle(
    prefix = "<fim_prefix>",
    suffix = "<fim_suffix>",
    middle = "<fim_middle>",
    extraTokens = listOf("<filename>"),
  )

  /**
   * An empty path writes no header at all, so that item's content follows the previous text
   * directly.
   */
  private fun StringBuilder.encodeFilepath(file: String) {
    if (file.isEmpty())
      return
    append("<filename>")
    append(file).append('\n')
  }

  override fun format(snapshot: CloudCompletionRequest.Snapshot, data: CompletionFimTrimmer.TrimmedFimData): String {
    return buildString {
      for (item in data.items) {
        encodeFilepath(item.filepath)
        append(item.content).append('\n')
      }
      encodeFilepath(data.filePath.string)
      // The suffix is written before the prefix so the prefix ends right at the middle marker,
      // where the model's output continues.
      append("<fim_suffix>")
      append(data.suffix.string)
      append("<fim_prefix>")
      append(data.prefix.string)
      append("<fim_middle>")
    }
  }

}

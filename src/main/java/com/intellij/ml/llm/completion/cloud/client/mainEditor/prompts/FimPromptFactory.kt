package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CompletionFimTrimmer

/**
 * A prompt for a fill-in-the-middle model, written with its [fimTemplate].
 */
internal interface FimPromptFactory : PromptFactory {
  val fimTemplate: FimTemplate

  /**
   * The completion stops at the first blank line as well as at the template's own tokens.
   */
  override val stopTokens: List<String>
    get() = listOf("\n\n") + fimTemplate.extraTokens

  /** The context files with their paths, then the file's suffix and prefix; the model writes the middle. */
  override fun format(snapshot: CloudCompletionRequest.Snapshot, data: CompletionFimTrimmer.TrimmedFimData): String = buildString {
    // Every context file is written as its path line, then its content line.
    for (item in data.items) {
      append(item.filepath).append('\n')
      append(item.content).append('\n')
    }
    // The suffix goes before the prefix, so the prefix runs straight into the middle token the
    // model continues from.
    append(fimTemplate.suffix).append(data.suffix.string)
    append(fimTemplate.prefix).append(data.prefix.string)
    append(fimTemplate.middle)
  }
}

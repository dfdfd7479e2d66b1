package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CompletionFimTrimmer
import com.intellij.ml.llm.completion.cloud.context.mainEditor.TokenizerAwareContextComposer

/**
 * Interface to create final composite prompt from data retrieved by various [com.intellij.ml.llm.completion.cloud.context.CompletionContextStrategy].
 */
internal sealed interface PromptFactory {
  /**
   * Token budget for composed context; a forced context window size always wins over the 2,000
   * default.
   */
  val tokenLimit: Int
    get() = forcedContextWindowSize ?: 2_000

  /**
   * Zero by default, so the composer adds no extra context files unless a factory overrides this.
   */
  val maxContextFiles: Int
    get() = 0

  /**
   * A blank line ends the completion by default.
   */
  val stopTokens: List<String>
    get() = listOf("\n\n")

  /** Creates final third-party prompt, incorporating trimmed context items and stop tokens.  */
  suspend fun create(request: CloudCompletionRequest): ThirdPartyPromptContext {
    val composer: TokenizerAwareContextComposer = TokenizerAwareContextComposer(
      budget = tokenLimit,
      maxContextFiles = maxContextFiles,
    )
    // Composition trims the request to the limits above; format sees only the trimmed data and the
    // snapshot it came from.
    val (data, snapshot) = composer.compose(request)
    return data.toPromptContext(snapshot, stopTokens) {
      format(snapshot, it)
    }
  }

  /**
   * Render the final [ThirdPartyPromptContext], mostly revolving around [data].
   */
  fun format(snapshot: CloudCompletionRequest.Snapshot, data: CompletionFimTrimmer.TrimmedFimData): String
}

package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

/**
 * The special tokens with which a fill-in-the-middle model reads a prompt.
 */
sealed class FimTemplate {
  abstract val prefix: String
  abstract val suffix: String
  abstract val middle: String

  /** Other special tokens of the model, such as file separators; the completion stops at any of them. */
  abstract val extraTokens: List<String>

  /**
   * The same values as prefix, suffix and middle, under a second name.
   */
  val prefixToken: String get() = prefix
  val suffixToken: String get() = suffix
  val middleToken: String get() = middle

  /** The suffix comes first, then the prefix, and the model writes the middle. */
  data class SuffixPrefixMiddle(
    override val prefix: String,
    override val suffix: String,
    override val middle: String,
    override val extraTokens: List<String> = emptyList(),
  ) : FimTemplate()
}

/**
 * The constructor takes prefix, suffix, middle, then stop tokens, whatever order the prompt uses.
 */
val stableCodeFim: FimTemplate = FimTemplate.SuffixPrefixMiddle("<fim_prefix>", "<fim_suffix>", "<fim_middle>", listOf("<file_sep>", "<|endoftext|>"))

val seedCoderFim: FimTemplate = FimTemplate.SuffixPrefixMiddle("<[fim-prefix]>", "<[fim-suffix]>", "<[fim-middle]>", listOf("<[end▁of▁sentence]>"))

val codeGemmaFim: FimTemplate = FimTemplate.SuffixPrefixMiddle("<|fim_prefix|>", "<|fim_suffix|>", "<|fim_middle|>", listOf("<|file_separator|>"))

/**
 * The spaces are part of the tokens and go into the prompt as written.
 */
val codeLlamaFim: FimTemplate = FimTemplate.SuffixPrefixMiddle("<PRE> ", " <SUF>", " <MID>", listOf("<EOT>"))

val deepSeekFim: FimTemplate = FimTemplate.SuffixPrefixMiddle("<｜fim▁begin｜>", "<｜fim▁hole｜>", "<｜fim▁end｜>", listOf("<｜end▁of▁sentence｜>"))

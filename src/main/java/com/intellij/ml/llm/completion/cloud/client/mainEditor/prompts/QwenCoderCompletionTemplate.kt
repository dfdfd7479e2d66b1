/*
 * Declares private constant strings for the special tokens of the Qwen coder fill-in-the-middle
 * format.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

private const val REPO_NAME = "<|repo_name|>"
private const val FILE_SEPARATOR = "<|file_sep|>"
private const val FIM_PREFIX = "<|fim_prefix|>"
private const val FIM_SUFFIX = "<|fim_suffix|>"
private const val FIM_MIDDLE = "<|fim_middle|>"

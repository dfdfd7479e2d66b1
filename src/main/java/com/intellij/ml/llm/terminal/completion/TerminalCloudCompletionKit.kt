/*
 * Configures cloud completion for the terminal prompt language: it is enabled by default, uses the
 * empty context collector, the always multiline supporter, the empty string-literal supporter and
 * the plain file collector.
 */
package com.intellij.ml.llm.terminal.completion

import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.FileCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import org.jetbrains.plugins.terminal.block.prompt.lang.TerminalPromptLanguage

class TerminalCloudCompletionKit : CloudCompletionLanguageKitBase() {

  /**
   * A custom getter, so a new settings object is created on each access rather than stored once.
   */
  override val defaultLanguageSettings get() = CloudCompletionKitSettings(
    language = TerminalPromptLanguage,
    isEnabledByDefault = true,
  )

  override val contextCollector get() = ContextCollector.EMPTY

  /**
   * Multiline support is set to ALWAYS for terminal prompts.
   */
  override val multilineSupporter get() = MLCompletionMultilineSupporter.ALWAYS

  override val stringLiteralSupporter get() = MLCompletionStringLiteralSupporter.EMPTY

  override val fileCollector get() = FileCollector.PLAIN

}

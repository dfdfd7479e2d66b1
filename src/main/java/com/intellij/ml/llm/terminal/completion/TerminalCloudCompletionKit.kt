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
   * Enabled by default for the terminal prompt language.
   */
  override fun getDefaultLanguageSettings() = CloudCompletionKitSettings(
    language = TerminalPromptLanguage,
    isLanguageEnabled = true,
  )

  /**
   * No editor context is gathered; the prompt document alone feeds the request.
   */
  override fun getContextCollector() = ContextCollector.EMPTY

  /**
   * Multiline suggestions are always allowed, since the command part may span several lines.
   */
  override fun getMultilineSupporter() = MLCompletionMultilineSupporter.ALWAYS

  override fun getStringLiteralSupporter() = MLCompletionStringLiteralSupporter.EMPTY

  override fun getFileCollector() = FileCollector.PLAIN

}

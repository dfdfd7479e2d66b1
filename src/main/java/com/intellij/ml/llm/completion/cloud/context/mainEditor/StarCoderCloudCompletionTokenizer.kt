/*
 * Counts tokens with the StarCoder encoder and delegates every other encoder operation to the same
 * wrapped instance.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder

class StarCoderCloudCompletionTokenizer(private val encoder: StarCoderTextEncoder) : CloudCompletionTokenizer,
  TextEncoder by encoder {
  override fun count(line: String): Int = encoder.count(line)
}

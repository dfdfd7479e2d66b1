/*
 * Defines the RBS enclosure pairs (parentheses, square brackets and braces) plus single and double
 * quotes. The lexer is built lazily from this same definition, so both agree on the characters.
 */
package com.intellij.ml.llm.rbs.completion.kit

import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer

class RbsEnclosuresSupporter : MLCompletionEnclosuresSupporterBase() {
  override val definition = MLCompletionEnclosuresDefinition(
    openToClose = mapOf('(' to ')', '[' to ']', '{' to '}'),
    quotes = setOf('\'', '"')
  )

  override val lexer: MLCompletionLexer by lazy {
    RbsMLCompletionLexer(definition)
  }
}

package com.intellij.ml.llm.json.completion.cloud

import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition

/**
 * JSON encloses in objects and arrays, and its strings take double quotes only.
 */
class JsonEnclosuresSupporter : MLCompletionEnclosuresSupporterBase() {
  /**
   * Parentheses and single quotes are left out, as JSON uses neither.
   */
  override val definition: MLCompletionEnclosuresDefinition =
    MLCompletionEnclosuresDefinition(openToClose = mapOf('[' to ']', '{' to '}'), quotes = setOf('"'))
}

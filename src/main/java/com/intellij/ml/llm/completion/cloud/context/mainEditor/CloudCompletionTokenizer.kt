package com.intellij.ml.llm.completion.cloud.context.mainEditor

/**
 * Counts the tokens a line costs in the model's context window.
 */
interface CloudCompletionTokenizer {
  /**
   * Cost of one line; callers sum lines to fit a budget.
   */
  fun count(line: String): Int
}

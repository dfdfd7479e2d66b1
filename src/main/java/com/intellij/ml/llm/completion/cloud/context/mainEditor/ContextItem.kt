/*
 * Carries one context entry as four plain strings, compared and copied by value.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

data class ContextItem(
  val origin: String,
  val name: String,
  val filepath: String,
  val content: String,
)

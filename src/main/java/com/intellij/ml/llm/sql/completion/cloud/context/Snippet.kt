package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.PrivacySafe

/**
 * Snippet is a chunk of the file with metadata
 */
data class Snippet(
  val code: PrivacySafe<out CharSequence>,
  val language: PSString,
  val fileName: PSString
)

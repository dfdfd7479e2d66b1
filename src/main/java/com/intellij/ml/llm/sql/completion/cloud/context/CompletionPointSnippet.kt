/*
 * Holds the text before and after a completion point, with a placeholder, language and file name,
 * each wrapped in a privacy type.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.PrivacySafe

data class CompletionPointSnippet(
  val prefix: PrivacySafe<CharSequence>,
  val suffix: PrivacySafe<CharSequence>,
  val placeholder: PSString,
  val language: PSString,
  val fileName: PSString,
)

/*
 * Wraps a plain string as a PStringEx value class; EMPTY holds an empty string.
 */
package com.intellij.ml.llm.completion.cloud.privacy

import com.intellij.ml.inline.completion.api.PStringEx

@JvmInline
value class PString(override val string: String) : PStringEx {
  companion object {
    val EMPTY = PString("")
  }
}

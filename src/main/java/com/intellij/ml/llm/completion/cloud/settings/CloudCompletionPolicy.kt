/*
 * Three completion styles, each pairing how much erroneous (red) code a suggestion may contain
 * with whether soft filters are skipped; only Creative skips them.
 */
package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy

enum class CloudCompletionPolicy(
  val redCodePolicy: RedCodePolicy,
  val ignoreSoftFilters: Boolean
) {
  Creative(RedCodePolicy.ALLOW_EVERYTHING, ignoreSoftFilters = true),
  Balanced(
    RedCodePolicy.PROHIBIT_CRITICAL_ERRORS_IN_FIRST_LINE,
    ignoreSoftFilters = false
  ),
  Focused(RedCodePolicy.PROHIBIT_CRITICAL_ERRORS, ignoreSoftFilters = false)
}

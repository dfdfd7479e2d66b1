/*
 * Asks each registered YamlSkipLocationChecker, in extension order, for a reason to skip YAML
 * completion, then falls back to the base checks.
 */
package com.intellij.ml.llm.yaml.completion

import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.kit.MLCompletionSkipLocationSupporter
import com.intellij.ml.inline.completion.impl.kit.SkipLocationReason

class YamlSkipLocationSupporter : MLCompletionSkipLocationSupporter.Base() {
  override fun getReasonOrNull(parameters: MLCompletionParameters): SkipLocationReason? {
    val skipCheckers = YamlSkipLocationChecker.skipLocationReasonCheckerList
    for (skipChecker in skipCheckers) {
      val result = skipChecker.skipLocation(parameters)
      // The first non-null reason wins; the remaining checkers and the base checks are not run.
      if (result != null) return result
    }
    return super.getReasonOrNull(parameters)
  }
}

/*
 * Reports why completion should be skipped at a location, or null to allow it.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.impl.MLCompletionParameters

interface MLCompletionSkipLocationSupporter {

  fun getReasonOrNull(parameters: MLCompletionParameters): SkipLocationReason?

  open class Base : MLCompletionSkipLocationSupporter {
    override fun getReasonOrNull(parameters: MLCompletionParameters): SkipLocationReason? {
      // Comments are the only location the base implementation skips; anything else yields null.
      if (parameters.isComment) return SkipLocationReason.COMMENT
      return null
    }
  }
}

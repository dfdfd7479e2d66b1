/*
 * Picks the multiline policy for a completion request: a policy forced through the registry wins,
 * otherwise the request's language kit setting is used.
 */
package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType

object CloudCompletionMultiLinePolicy {
  internal fun forcedPolicyOrDefault(request: MLCompletionRequest): MultilinePolicyType =
    FeatureToggles.forcedMultiLinePolicy
      ?: request.languageKit.languageSettings.multilinePolicy
}

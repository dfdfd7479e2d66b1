/*
 * Boolean getter for UI bindings that reports whether the bound CloudCompletionKitSettings is
 * enabled, casting the receiver on each call.
 */
package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings


internal class CloudCompletionConfigurableDisplayLanguagesClosure4x1x1(private val receiver: Any?) : Function0<Boolean> {
  override fun invoke() = (receiver as CloudCompletionKitSettings).isEnabled()
}

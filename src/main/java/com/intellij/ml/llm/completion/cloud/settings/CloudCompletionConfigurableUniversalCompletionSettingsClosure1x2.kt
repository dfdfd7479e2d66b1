/*
 * Boolean setter for UI bindings that writes the given value into isUniversalCompletionEnabled of
 * the bound CloudCompletionSettingsImpl, casting the receiver on each call.
 */
package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.llm.completion.impl.CloudCompletionSettingsImpl


internal class CloudCompletionConfigurableUniversalCompletionSettingsClosure1x2(private val receiver: Any?) : Function1<Boolean, Unit> {
  override fun invoke(p1: Boolean) {
    (receiver as CloudCompletionSettingsImpl).isUniversalCompletionEnabled = p1
  }
}

/*
 * Boolean getter for UI bindings that reads isUniversalCompletionEnabled from the bound
 * CloudCompletionSettingsImpl; a receiver of another type throws on cast.
 */
package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.llm.completion.impl.CloudCompletionSettingsImpl


internal class CloudCompletionConfigurableUniversalCompletionSettingsClosure1x1(private val receiver: Any?) : Function0<Boolean> {
  override fun invoke() =
    (receiver as CloudCompletionSettingsImpl).isUniversalCompletionEnabled
}

package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings


/**
 * Bound reference to toggle of one CloudCompletionKitSettings, usable as a Boolean setter in UI
 * bindings.
 */
internal class CloudCompletionConfigurableDisplayLanguagesClosure4x1x2(private val receiver: Any?) : Function1<Boolean, Unit> {
  override fun invoke(p1: Boolean) {
    (receiver as CloudCompletionKitSettings).toggle(p1)
  }
}

package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to isEnabled of one CloudCompletionKitSettings, usable as a Boolean getter in UI
 * bindings.
 */
internal class CloudCompletionConfigurableDisplayLanguagesClosure4x1x1(receiver: Any?) :
  FunctionReferenceImpl(
    0,
    receiver,
    CloudCompletionKitSettings::class.java,
    "isEnabled",
    "isEnabled()Z",
    0
  ),
  Function0<Boolean> {
  override fun invoke() = (receiver as CloudCompletionKitSettings).isEnabled()
}

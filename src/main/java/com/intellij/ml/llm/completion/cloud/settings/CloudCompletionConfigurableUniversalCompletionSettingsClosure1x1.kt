package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.llm.completion.impl.CloudCompletionSettingsImpl

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound getter reference to isUniversalCompletionEnabled, paired with the setter reference in the
 * next class.
 */
internal class CloudCompletionConfigurableUniversalCompletionSettingsClosure1x1(receiver: Any?) :
  FunctionReferenceImpl(
    0,
    receiver,
    CloudCompletionSettingsImpl::class.java,
    "isUniversalCompletionEnabled",
    "isUniversalCompletionEnabled()Z",
    0
  ),
  Function0<Boolean> {
  override fun invoke() =
    (receiver as CloudCompletionSettingsImpl).isUniversalCompletionEnabled()
}

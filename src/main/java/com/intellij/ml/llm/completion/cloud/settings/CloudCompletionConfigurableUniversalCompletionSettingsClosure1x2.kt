package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.llm.completion.impl.CloudCompletionSettingsImpl

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setter reference; invoking it with a Boolean writes universal completion enablement on the
 * given settings instance.
 */
internal class CloudCompletionConfigurableUniversalCompletionSettingsClosure1x2(receiver: Any?) :
  FunctionReferenceImpl(
    1,
    receiver,
    CloudCompletionSettingsImpl::class.java,
    "setUniversalCompletionEnabled",
    "setUniversalCompletionEnabled(Z)V",
    0
  ),
  Function1<Boolean, Unit> {
  override fun invoke(p1: Boolean) {
    (receiver as CloudCompletionSettingsImpl).setUniversalCompletionEnabled(p1)
  }
}

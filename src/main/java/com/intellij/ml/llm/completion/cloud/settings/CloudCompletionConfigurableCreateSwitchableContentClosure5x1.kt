/*
 * Mutable property reference to completionIndicator of a bound CloudCompletionSettings.State,
 * letting UI bindings read and write it; get and set cast the receiver, so a non-State receiver
 * throws ClassCastException.
 */
package com.intellij.ml.llm.completion.cloud.settings

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CloudCompletionConfigurableCreateSwitchableContentClosure5x1(receiver: Any?) :
  MutablePropertyReference0Impl(
    receiver,
    CloudCompletionSettings.State::class.java,
    "completionIndicator",
    "getCompletionIndicator()Z",
    0
  ) {
  override fun get() = (receiver as CloudCompletionSettings.State).completionIndicator

  override fun set(value: Any?) {
    (receiver as CloudCompletionSettings.State).completionIndicator = value as Boolean
  }
}

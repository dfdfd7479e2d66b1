package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to toggle; the descriptor carries the module-mangled name because toggle is
 * internal to this module.
 */
internal class CloudCompletionConfigurableDisplayLanguagesClosure4x1x2(receiver: Any?) :
  FunctionReferenceImpl(
    1,
    receiver,
    CloudCompletionKitSettings::class.java,
    "toggle",
    "toggle\$intellij_ml_llm_completion(Z)V",
    0
  ),
  Function1<Boolean, Unit> {
  override fun invoke(p1: Boolean) {
    (receiver as CloudCompletionKitSettings).toggle(p1)
  }
}

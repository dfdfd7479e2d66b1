package com.intellij.ml.llm.completion.cloud.kit

import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKitBase

abstract class CloudCompletionLanguageKitBase : MLCompletionLanguageKitBase(), CloudCompletionLanguageKit {
  abstract fun getDefaultLanguageSettings(): CloudCompletionKitSettings

  /**
   * Final so every subclass applies updateInExperiment to fresh default settings on each call.
   */
  final override val languageSettings: CloudCompletionKitSettings
    get() = getDefaultLanguageSettings().apply { updateInExperiment() }
}

/*
 * Base for kits whose settings start from defaultLanguageSettings and go through
 * updateInExperiment on every read of languageSettings.
 */
package com.intellij.ml.llm.completion.cloud.kit

import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKitBase

abstract class CloudCompletionLanguageKitBase : MLCompletionLanguageKitBase(), CloudCompletionLanguageKit {
  abstract val defaultLanguageSettings: CloudCompletionKitSettings

  final override val languageSettings: CloudCompletionKitSettings
    get() = defaultLanguageSettings.apply { updateInExperiment() }
}

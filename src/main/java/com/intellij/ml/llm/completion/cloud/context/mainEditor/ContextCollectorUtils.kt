/*
 * Picks enum-based settings from plugin settings or from registry overrides.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.text.nullize
import kotlin.enums.enumEntries

internal object ContextCollectorUtils {

  /**
   * The configured strategy name may match either a constant's enum name or its `id`. The first
   * match wins, and `default` is used if nothing matches.
   */
  inline fun <reified T> CloudCompletionKitSettings.findForNameOrDefault(default: T): T
          where T : Enum<T>, T : ContextCollector =
    enumEntries<T>().firstOrNull { it.name == contextCollectionStrategyName || it.id == contextCollectionStrategyName } ?: default

  inline fun <reified T : Enum<T>> selectWithOverrides(registryKey: String, default: T): T {
    val registryValue = Registry.get(registryKey)
    // For option-type registry keys it reads the selected option, otherwise the raw string. A
    // blank value falls back to `default`, while a name with no matching constant makes
    // `enumValueOf` throw.
    val customOption: String? = if (registryValue.asOptions().isNotEmpty()) registryValue.selectedOption.nullize() else registryValue.asString().nullize()
    if (customOption != null) {
      return enumValueOf<T>(customOption)
    }
    return default
  }
}

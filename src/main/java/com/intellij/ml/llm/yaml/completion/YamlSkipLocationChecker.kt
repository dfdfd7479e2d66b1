/*
 * Declares a pluggable check that can veto YAML completion at a location. Implementations come
 * from an extension point, and YamlSkipLocationSupporter consults them.
 */
package com.intellij.ml.llm.yaml.completion

import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.kit.SkipLocationReason
import com.intellij.openapi.extensions.ExtensionPointName

interface YamlSkipLocationChecker {
  fun skipLocation(parameters: MLCompletionParameters): SkipLocationReason?

  companion object {
    private val EP_NAME: ExtensionPointName<YamlSkipLocationChecker> = ExtensionPointName.create("com.intellij.ml.llm.yaml.locationSkipReason")
    // Read from the extension point on each access.
    val skipLocationReasonCheckerList: List<YamlSkipLocationChecker> get() = EP_NAME.extensionList
  }
}

/*
 * Exposes the raw enrichment tools that plugins register under the YAML extension point.
 */
package com.intellij.ml.llm.yaml.completion.correctness

import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.openapi.extensions.ExtensionPointName

class YamlRawEnrichmentToolProviderEP {
  companion object {
    private val EP_NAME = ExtensionPointName.create<RawEnrichmentTool>("com.intellij.ml.llm.yaml.rawEnrichmentTool")
    /**
     * The list is read again on each call, so it follows current registrations.
     */
    fun getCustomRawEnrichmentTools(): List<RawEnrichmentTool> = EP_NAME.extensionList
  }
}

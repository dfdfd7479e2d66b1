/*
 * Loads YAML context collectors from an extension point and picks one. A registry option can name
 * a collector by id or by name. Otherwise the smallest order wins. When nothing is registered the
 * result is null, which makes YamlCloudCompletionKit use its default.
 */
package com.intellij.ml.llm.yaml.completion.context

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.CustomLoadingExtensionPointBean
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.RequiredElement
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.text.nullize
import com.intellij.util.xmlb.annotations.Attribute

class YamlContextCollectorProviderEP : CustomLoadingExtensionPointBean<YamlContextCollector>() {
  @Attribute("implementationClass")
  @RequiredElement
  var implementationClass: String? = null

  override fun getImplementationClassName() = implementationClass

  companion object {
    private const val REGISTRY_KEY = "completion.cloud.context.strategy.yaml"
    private val EP_NAME = ExtensionPointName.create<YamlContextCollectorProviderEP>(
      "com.intellij.ml.llm.completion.yaml.context.collector")

    private val LOG = MLCompletionLogger(Logger.getInstance(Companion::class.java), MLCompletionLogger.FeatureType.Completion)

    val suitableContextCollector: ContextCollector?
      get() {
        val regKey = Registry.get(REGISTRY_KEY)

        // A key with declared options is read through its selected option, and any other key is
        // read as text; nullize turns an empty value into null, so no override is tried.
        val customOption = if (regKey.asOptions().isNotEmpty())
          regKey.selectedOption.nullize()
        else regKey.asString().nullize()
        // An option that matches no extension falls through to the order-based choice below.
        customOption?.let { option ->
          EP_NAME.extensionList.find {
            it.instance.id == option || it.instance.name == option
          }?.let { return it.instance }

        }

        val extensions = EP_NAME.extensionList
        val hasDuplicates = extensions.groupBy { it.instance.order }.values.any { it.size > 1 }
        if (hasDuplicates) {
          LOG.warn("Multiple YAML context collectors with the same order found. Using the first one.")
        }

        // minByOrNull returns the first collector with the smallest order; with orders 3, 4 and 5
        // registered, the order-3 one is returned.
        return extensions.minByOrNull { it.instance.order }?.instance
      }
  }
}

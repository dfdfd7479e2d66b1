package com.intellij.llmInstaller.api

import com.intellij.openapi.extensions.PluginId

/**
 * The plug-in id is matched against installed plug-ins and requested from the marketplace.
 */
object AiPluginCoreConstants {
  /** The id of the AI plug-in that the installer installs and enables. */
  @JvmField val LLM_PLUGIN_ID: PluginId = PluginId.getId("com.intellij.ml.llm.core")

  /** The page of the AI plans, named in the activation texts. */
  const val landingPlansAugmented: String = "https://www.example.com/ai/plans/"
}

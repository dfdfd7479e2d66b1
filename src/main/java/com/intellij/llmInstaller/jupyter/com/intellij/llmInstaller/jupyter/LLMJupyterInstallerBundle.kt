/*
 * Returns localized strings by key from the messages.LLMJupyterInstallerBundle resource bundle,
 * which DynamicBundle resolves through AiToolWindowService's class; message fills any params into
 * the text found for the key.
 */
package com.intellij.llmInstaller.jupyter.com.intellij.llmInstaller.jupyter

import com.intellij.DynamicBundle
import com.intellij.llmInstaller.api.AiToolWindowService
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.LLMJupyterInstallerBundle"

object LLMJupyterInstallerBundle {
  private val bundle = DynamicBundle(AiToolWindowService::class.java, BUNDLE)

  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String =
    bundle.getMessage(key, *params)
}

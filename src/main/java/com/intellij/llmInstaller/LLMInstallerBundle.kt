/*
 * Gives the installer's localized texts, looked up by key in the messages.LLMInstallerBundle
 * resource bundle and filled with the given parameters.
 */
package com.intellij.llmInstaller

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.LLMInstallerBundle"

object LLMInstallerBundle {
  private val bundle = DynamicBundle(LLMInstallerBundle::class.java, BUNDLE)

  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String =
    bundle.getMessage(key, *params)
}

/*
 * Resolves the texts about servers and kernels by key through a DynamicBundle and substitutes the
 * parameters into each message.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

/** The user-visible texts about Jupyter servers and their kernels. */
object JupyterRemoteBundle {
  @NonNls
  private const val BUNDLE = "messages.JupyterRemoteBundle"

  private val INSTANCE: DynamicBundle = DynamicBundle(JupyterRemoteBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String = INSTANCE.getMessage(key, *params)
}

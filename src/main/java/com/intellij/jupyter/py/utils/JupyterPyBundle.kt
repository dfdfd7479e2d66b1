/*
 * Looks up user-visible texts by key from the resource bundle messages.JupyterPyBundle.
 */
package com.intellij.jupyter.py.utils

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

/** The user-visible texts of the Python side of Jupyter notebooks. */
object JupyterPyBundle {
  @NonNls
  private const val BUNDLE = "messages.JupyterPyBundle"

  private val INSTANCE: DynamicBundle = DynamicBundle(JupyterPyBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String = INSTANCE.getMessage(key, *params)
}

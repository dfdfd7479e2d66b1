/*
 * Looks up the table viewer's localized texts.
 */
package com.intellij.scientific.tables

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

/** The user-visible texts of the table viewer. */
object DSTableBundle {
  @NonNls
  private const val BUNDLE = "messages.DSTableBundle"

  /**
   * Loaded through DSTableBundle's class, so that class's loader finds the bundle.
   */
  private val INSTANCE: DynamicBundle = DynamicBundle(DSTableBundle::class.java, BUNDLE)

  /**
   * JvmStatic lets Java code call this as a static method.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String = INSTANCE.getMessage(key, *params)
}

/*
 * Looks up the user-facing texts of full line completion by key in the messages.FullLineBundle
 * resource bundle and formats them with the given parameters.
 */
package org.jetbrains.completion.full.line.impl.settings

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

/**
 * The texts of full line completion, from messages/FullLineBundle.properties.
 */
object FullLineBundle {
  @NonNls
  private const val BUNDLE = "messages.FullLineBundle"

  /**
   * Loaded through this class's class loader.
   */
  private val INSTANCE: DynamicBundle = DynamicBundle(FullLineBundle::class.java, BUNDLE)

  /**
   * JvmStatic lets Java callers call FullLineBundle.message directly.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String = INSTANCE.getMessage(key, *params)
}

/*
 * Looks up localized text by key from the MLInlineCompletionBundle resource bundle and fills
 * placeholders from params.
 */
package com.intellij.ml.inline.completion

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

internal object MLCompletionMessageBundle {
  @NonNls
  private const val BUNDLE = "messages.MLInlineCompletionBundle"
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String {
    return INSTANCE.getMessage(key, *params)
  }

  /**
   * Set when the object is initialized, so it is ready before any message call even though it is
   * declared below message.
   */
  private val INSTANCE: DynamicBundle = DynamicBundle(MLCompletionMessageBundle::class.java, BUNDLE)
}

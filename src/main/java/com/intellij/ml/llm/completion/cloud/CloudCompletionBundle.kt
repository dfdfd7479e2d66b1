/*
 * Looks up localized strings in the messages.CompletionBundle resource bundle and fills the given
 * params into the message for a key.
 */
package com.intellij.ml.llm.completion.cloud

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

object CloudCompletionBundle {
  private const val BUNDLE: String = "messages.CompletionBundle"
  private val bundle = DynamicBundle(CloudCompletionBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    return bundle.getMessage(key, *params)
  }
}

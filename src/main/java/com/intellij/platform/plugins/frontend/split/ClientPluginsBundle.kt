/*
 * Supplies localized client plugin texts from one resource bundle.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.ClientPluginsBundle"

object ClientPluginsBundle : DynamicBundle(BUNDLE) {
  /**
   * Keys are checked against the same bundle; params fill the message.
   */
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}

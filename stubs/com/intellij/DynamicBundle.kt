// Stand-in for the IDE's message bundles: DynamicBundle over messages/*.properties.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

abstract class AbstractBundle(private val pathToBundle: String) {
  /**
   * Always the root locale here, unlike the IDE's language-aware bundles.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, javaClass.classLoader) }

  fun getMessage(key: String, vararg params: Any?): String = message(bundle, key, *params)

  fun getLazyMessage(key: String, vararg params: Any?): java.util.function.Supplier<String> =
    java.util.function.Supplier { getMessage(key, *params) }

  fun messageOrNull(key: String, vararg params: Any?): String? = if (bundle.containsKey(key)) getMessage(key, *params) else null

  fun containsKey(key: String): Boolean = bundle.containsKey(key)

  companion object {
    @JvmStatic
    fun message(bundle: ResourceBundle, key: String, vararg params: Any?): String {
      val pattern = if (bundle.containsKey(key)) bundle.getString(key) else return "!$key!"
      return if (params.isEmpty()) pattern else MessageFormat(pattern).format(params)
    }
  }
}

open class DynamicBundle(pathToBundle: String) : AbstractBundle(pathToBundle) {
  /**
   * bundleClass is ignored; the IDE loads through that class's loader.
   */
  constructor(@Suppress("UNUSED_PARAMETER") bundleClass: Class<*>, pathToBundle: String) : this(pathToBundle)
}

// Stand-in for the IDE's ObjectUtils helpers.
package com.intellij.util

object ObjectUtils {
  @JvmStatic
  fun <T, R> doIfNotNull(value: T?, function: java.util.function.Function<in T, out R>): R? = value?.let { function.apply(it) }
}

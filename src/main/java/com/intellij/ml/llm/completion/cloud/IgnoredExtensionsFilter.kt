/*
 * Enables every extension when the filter list is empty; otherwise it excludes the listed ones.
 */
package com.intellij.ml.llm.completion.cloud

class IgnoredExtensionsFilter(val pattern: String = "") {
  val filter : List<String> by lazy { fromExtensionPattern(pattern) }

  fun isEnabledFor(extension: String?): Boolean = filter.isEmpty() || extension !in filter
}

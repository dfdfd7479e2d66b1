package org.jetbrains.completion.full.line

/**
 * One local model: the language it was trained for and its version. Languages that share a model share its
 * descriptor.
 */
data class LocalModelDescriptor(val language: String, val version: String) {
  /**
   * E.g. language "css" and version "1.0" give "css-1.0".
   */
  fun tag(): String = "$language-$version"
}

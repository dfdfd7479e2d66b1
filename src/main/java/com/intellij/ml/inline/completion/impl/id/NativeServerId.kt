package com.intellij.ml.inline.completion.impl.id

/**
 * Names one native completion server, e.g. the local full-line server of a language.
 */
data class NativeServerId(val value: String) {
  /**
   * Gives the bare value rather than the data-class form NativeServerId(value=...).
   */
  override fun toString(): String = value
}

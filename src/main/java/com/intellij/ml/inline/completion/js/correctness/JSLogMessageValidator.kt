/*
 * Gives the log validator every JSInspectionMessages entry name as its allowed messages, built
 * lazily on first access and then reused.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.ml.inline.completion.impl.logs.validation.EnumLogMessageValidator

internal class JSLogMessageValidator : EnumLogMessageValidator() {
  private val allowedMessagesList : List<String> by lazy {
    JSInspectionMessages.entries.map { it.name }
  }
  override val allowedMessages: List<String>
    get() = allowedMessagesList
}

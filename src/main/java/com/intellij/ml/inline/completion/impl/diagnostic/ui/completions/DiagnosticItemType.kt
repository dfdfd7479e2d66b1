/*
 * Marks whether a logged request came from completion or next-edit messages.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

enum class DiagnosticItemType {
  COMPLETION,
  NEXT_EDIT
}

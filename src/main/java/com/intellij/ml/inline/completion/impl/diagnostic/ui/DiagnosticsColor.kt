/*
 * Fixed colors that tell completion diagnostics apart from next-edit diagnostics, plus text
 * attributes that set only the foreground.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor

internal object DiagnosticsColor {
  /**
   * The light and dark values match, so the theme never changes this color.
   */
  val completion: JBColor = JBColor(0x0A7CFA, 0x0A7CFA)
  val nextEdit: JBColor = JBColor(0xFC801D, 0xFC801D)

  val completionTextAttributes: TextAttributes = TextAttributes().also {
    it.foregroundColor = completion
  }
  val nextEditTextAttributes: TextAttributes = TextAttributes().also {
    it.foregroundColor = nextEdit
  }
}

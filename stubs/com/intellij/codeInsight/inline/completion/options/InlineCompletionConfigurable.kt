// Stand-in for the IDE's inline completion settings page.
package com.intellij.codeInsight.inline.completion.options

import com.intellij.openapi.options.Configurable
import javax.swing.JComponent
import javax.swing.JPanel

class InlineCompletionConfigurable : Configurable {
  override fun getDisplayName(): String = "Inline Completion"
  override fun createComponent(): JComponent = JPanel()
  override fun isModified(): Boolean = false
  override fun apply() {}
}

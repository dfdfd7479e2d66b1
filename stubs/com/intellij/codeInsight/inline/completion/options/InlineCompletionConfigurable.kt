// Stand-in for the IDE's inline completion settings page; its child pages are those registered with it as parent.
package com.intellij.codeInsight.inline.completion.options

import com.intellij.openapi.options.SearchableConfigurable
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class InlineCompletionConfigurable : SearchableConfigurable {
  override fun getDisplayName(): String = "Inline Completion"
  override fun getId(): String = ID
  override fun createComponent(): JComponent = JPanel().apply { add(JLabel("Inline completion providers of the installed plug-ins")) }
  override fun isModified(): Boolean = false
  override fun apply() {}

  companion object {
    const val ID: String = "editor.preferences.inline.completion"
  }
}

// Stand-in for the IDE's settings pages built from a UI DSL panel; the host's bindings write their values as they change.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

abstract class BoundSearchableConfigurable(private val displayName: String, private val helpTopic: String?, private val id: String)
  : SearchableConfigurable {
  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName
  override fun getHelpTopic(): String? = helpTopic
  override fun getId(): String = id
  override fun createComponent(): JComponent = createPanel()
  /**
   * Never modified, and apply does nothing, unlike the IDE's version, which applies the panel.
   */
  override fun isModified(): Boolean = false
  override fun apply() {}
}

// Stand-in for the IDE's settings pages built with the UI DSL.
package com.intellij.openapi.options

import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

interface UiDslUnnamedConfigurable : UnnamedConfigurable {
  fun Panel.createContent()

  abstract class Simple : UiDslUnnamedConfigurable {
    override fun createComponent(): JComponent = panel { createContent() }
    override fun isModified(): Boolean = false
    override fun apply() {}
  }
}

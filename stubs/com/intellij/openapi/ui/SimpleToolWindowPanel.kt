// Stand-in for the IDE's tool window panel: a content component with an optional toolbar.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class SimpleToolWindowPanel(private val vertical: Boolean, borderless: Boolean = false) : JPanel(BorderLayout()) {
  var toolbar: JComponent? = null
    set(value) { field?.let { remove(it) }; field = value; value?.let { add(it, if (vertical) BorderLayout.NORTH else BorderLayout.WEST) } }

  fun setContent(component: JComponent) { add(component, BorderLayout.CENTER) }

  val emptyText: com.intellij.ui.components.StatusText = com.intellij.ui.components.StatusText()

  /** The panel itself, as the tool window's content shows it. */
  val component: JComponent get() = this
}

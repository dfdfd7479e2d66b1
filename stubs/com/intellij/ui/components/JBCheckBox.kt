// Stand-in for the IDE's check box and text field components, with the hint shown while a field is empty.
package com.intellij.ui.components

import javax.swing.JCheckBox
import javax.swing.JTextField

open class JBCheckBox(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)

class StatusText {
  var text: String = ""

  @JvmName("setTextAndGet")
  fun setText(text: String): StatusText = apply { this.text = text }
}

open class JBTextField(text: String? = null) : JTextField(text) {
  /**
   * Never painted here, unlike the IDE's empty-field hint.
   */
  val emptyText: StatusText = StatusText()
}

/** A text field whose text is hidden. */
open class JBPasswordField : javax.swing.JPasswordField() {
  val emptyText: StatusText = StatusText()
}

/** A text field whose long text can be expanded to several lines. */
open class ExpandableTextField : JBTextField()

/** A box of components along one axis. */
open class JBBox(axis: Int) : javax.swing.Box(axis)

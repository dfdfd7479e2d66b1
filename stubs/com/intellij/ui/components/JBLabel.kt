// Stand-in for the IDE's label: a Swing label.
package com.intellij.ui.components

import javax.swing.Icon
import javax.swing.JLabel

open class JBLabel : JLabel {
  constructor(text: String = "") : super(text)
  constructor(icon: Icon) : super(icon)
}

// Stand-in for the IDE's Swing extension helpers.
package com.intellij.ui.util

import java.awt.Insets

val Insets.width: Int get() = left + right

var javax.swing.JComponent.preferredHeight: Int
  get() = preferredSize.height
  set(value) { preferredSize = java.awt.Dimension(preferredSize.width, value) }

var javax.swing.JComponent.preferredWidth: Int
  get() = preferredSize.width
  set(value) { preferredSize = java.awt.Dimension(value, preferredSize.height) }

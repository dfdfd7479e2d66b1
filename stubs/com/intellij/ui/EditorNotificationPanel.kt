// Stand-in for the IDE's notification strip above an editor: a label with the text.
package com.intellij.ui

import javax.swing.JLabel
import javax.swing.JPanel

open class EditorNotificationPanel : JPanel(java.awt.BorderLayout()) {
  private val label = JLabel().also { add(it, java.awt.BorderLayout.CENTER) }

  fun text(text: String): EditorNotificationPanel = also { label.text = text }
  fun getText(): String = label.text
}

// Stand-in for the IDE's UI helpers.
package com.intellij.util.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

object JBUI {
  object Borders {
    @JvmStatic fun empty(topAndBottom: Int, leftAndRight: Int): JBEmptyBorder = JBEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
    @JvmStatic fun emptyLeft(offset: Int): javax.swing.border.Border = javax.swing.BorderFactory.createEmptyBorder(0, offset, 0, 0)
  }

  object Panels {
    @JvmStatic fun simplePanel(center: JComponent): JPanel = JPanel(BorderLayout()).apply { add(center, BorderLayout.CENTER) }
  }
}

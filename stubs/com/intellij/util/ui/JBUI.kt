// Stand-in for the IDE's UI helpers.
package com.intellij.util.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

object JBUI {
  object Borders {
    @JvmStatic fun empty(topAndBottom: Int, leftAndRight: Int): JBEmptyBorder = JBEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
  }

  object Panels {
    @JvmStatic fun simplePanel(center: JComponent): JPanel = JPanel(BorderLayout()).apply { add(center, BorderLayout.CENTER) }
  }
}

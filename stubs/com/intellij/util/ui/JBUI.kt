// Stand-in for the IDE's UI helpers.
package com.intellij.util.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

object JBUI {
  object Panels {
    @JvmStatic fun simplePanel(center: JComponent): JPanel = JPanel(BorderLayout()).apply { add(center, BorderLayout.CENTER) }
  }
}

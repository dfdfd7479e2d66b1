package com.intellij.jupyter.tables

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.scientific.tables.panel.DSTablePanelInfo
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The panel of a table output inside the notebook editor, below the lines of its cell; it is placed
 * in [component] and taken out of it when disposed. The table's view goes in its main panel.
 */
class JupyterInlayPanelInfo(
  val component: JComponent,
  val editor: EditorImpl,
  val cellLines: () -> IntRange,
  val isLastComponent: Boolean,
) : DSTablePanelInfo {
  /**
   * Transparent, so the editor's background shows around the table.
   */
  override val mainPanel: JPanel = JPanel(BorderLayout()).apply { isOpaque = false }

  init {
    // Swing is changed only on the event thread, so adding is queued there. Revalidate lays out
    // the component again with the new panel.
    ApplicationManager.getApplication().invokeLater {
      component.add(mainPanel, BorderLayout.CENTER)
      component.revalidate()
    }
  }

  override fun dispose() {
    // Also queued, so it runs after an add queued earlier.
    ApplicationManager.getApplication().invokeLater { component.remove(mainPanel) }
  }
}

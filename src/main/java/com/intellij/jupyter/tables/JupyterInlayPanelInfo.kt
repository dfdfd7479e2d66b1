package com.intellij.jupyter.tables

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The panel of a table output inside the notebook editor, below the lines of its cell; it is placed
 * in [component] and taken out of it when disposed.
 */
class JupyterInlayPanelInfo(
  val component: JComponent,
  val editor: EditorImpl,
  val cellLines: () -> IntRange,
  val isLastComponent: Boolean,
) : Disposable {
  val mainPanel: JPanel = JPanel(BorderLayout()).apply { isOpaque = false }

  init {
    ApplicationManager.getApplication().invokeLater {
      component.add(mainPanel, BorderLayout.CENTER)
      component.revalidate()
    }
  }

  override fun dispose() {
    ApplicationManager.getApplication().invokeLater { component.remove(mainPanel) }
  }
}

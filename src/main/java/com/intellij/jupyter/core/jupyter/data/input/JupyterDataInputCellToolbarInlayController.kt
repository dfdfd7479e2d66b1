/*
 * Provides the input component for notebook cells of Jupyter type DATA_INPUT: supports() selects
 * those cells by their interval, and createComponent() wraps a drag-and-drop toolbar in a no-code
 * cell component.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.ide.dnd.DnDManager
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.EditorCellInputFactory
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import com.intellij.util.ui.JBUI
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

private class JupyterDataInputCellToolbarInlayController : EditorCellInputFactory {
  override fun createComponent(cell: EditorCell): EditorCellViewComponent {
    val toolbar = JupyterDnDToolbarPanel(cell.editor, cell)
    val jPanel = JBUI.Panels.simplePanel(toolbar)

    val component = JupyterNoCodeCellComponent(cell, jPanel)
    // The toolbar acts as both the drop target and the Swing component that receives drops, and
    // the cell component goes in as the third argument.
    DnDManager.getInstance().registerTarget(toolbar, toolbar, component)
    return component
  }

  override fun supports(cell: EditorCell): Boolean =
    JupyterCellLinesProvider.Util.getJupyterCellType(cell.interval) == JupyterCellType.DATA_INPUT
}

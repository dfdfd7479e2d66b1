package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.ide.dnd.DnDEvent
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellAction
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.registry.Registry
import java.io.File
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicPanelUI

/** Inserts a data-input cell: a cell that loads a table data file or database table into a dataframe. */
internal open class NotebookInsertDataInputCellAction : NotebookInsertCellAction(NotebookCellLines.CellType.CODE, "data_input") {
  override fun createActionUpdater(): JupyterActonUpdater = super.createActionUpdater()
}

/** Whether notebooks make data-input cells (registry key jupyter.data.input.cells). */
object JupyterDataInputSettings {
  /**
   * Read from the registry on each call; the answer is the same for every editor.
   */
  fun inputCellsEnabled(editor: Editor): Boolean = Registry.`is`("jupyter.data.input.cells")
}

/** The files a drag carries. */
fun extractFilesFromDnDEvent(event: DnDEvent): List<File> = event.transferDataFiles()

/** The view of a cell that shows a component instead of its code. */
internal class JupyterNoCodeCellComponent(val cell: EditorCell, override val component: JComponent) : EditorCellViewComponent()

/** The look of a data-input cell's toolbar: a plain panel. */
internal class DndToolBarPanelUI(val editor: Editor) : BasicPanelUI()

/** Shows the dataframe name of a data-input cell; performed, it asks for a new valid name. */
internal class JupyterDataInputVariablePopup(
  private val editor: Editor,
  private val variableName: JupyterDataInputCellProperty,
  private val nameGenerator: (JupyterCell) -> String,
) : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    // Shows the stored name, or the generated default while none is stored.
    e.presentation.text = variableName.get() ?: variableName.default()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val current = variableName.get() ?: variableName.default()
    // Cancelling the dialog gives null and leaves the name unchanged.
    val name = Messages.showInputDialog(editor.project, JupyterBundle.message("jupyter.data.input.variable.name"),
                                        JupyterBundle.message("jupyter.data.input.variable.name"), null, current, null) ?: return
    // An invalid name is dropped without asking again.
    if (variableName.isValid(name, editor.project)) variableName.set(name)
  }
}

/*
 * Inserts a code cell always above the selection, ignoring NOTEBOOK_CELL_INSERT_ABOVE. It also
 * narrows the inherited availability checks with availableOnlyInCommandMode.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines.CellType

class NotebookInsertCodeCellAboveCommandModeAction : NotebookInsertCellAction(CellType.CODE) {
  override val forceInsertDirection: ActionDestination? = ActionDestination.UP

  override fun createActionUpdater(): JupyterActonUpdater =
    super.createActionUpdater().derive { availableOnlyInCommandMode() }
}

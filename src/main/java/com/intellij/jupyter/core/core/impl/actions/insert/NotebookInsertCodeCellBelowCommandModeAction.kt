/*
 * Inserts a code cell in the inherited direction, below unless the context asks for above. It is
 * available only in command mode.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.notebooks.visualization.NotebookCellLines.CellType

class NotebookInsertCodeCellBelowCommandModeAction : NotebookInsertCellAction(CellType.CODE) {
  override fun createActionUpdater(): JupyterActonUpdater =
    super.createActionUpdater().derive { availableOnlyInCommandMode() }
}

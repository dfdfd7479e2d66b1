/*
 * Snapshots a cell's type, execution count, outputs, metadata and id so they can be written back
 * onto another cell later. Outputs are copied when the snapshot is taken and wrapped in
 * OutputsCopy. copyWithSoftRef gives a variant holding those outputs in an OutputsSoftRef instead.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterCellData private constructor(
  private val cellType: JupyterCellType,
  private val executionCount: Int?,
  private val outputs: Outputs?,
  private val metadata: JupyterMetadata,
  private val id: String?,
) {
  constructor(cell: JupyterCell) : this(
    cellType = cell.cellType,
    executionCount = cell.executionCount,
    outputs = cell.outputs?.copy()?.let { OutputsCopy(it) },
    metadata = cell.metadata,
    id = cell.id
  )

  /**
   * The branch below uses the snapshot's stored type even when setCellType is false. Id and type
   * are written only when requested.
   */
  fun setToCell(dest: JupyterCell, setId: Boolean, setCellType: Boolean) {
    if (setCellType) {
      dest.cellType = cellType
    }
    if (setId) {
      dest.id = id
    }

    when (cellType) {
      // Text-like cells carry no execution state, so their outputs, count and metadata on dest are
      // left untouched.
      JupyterCellType.MARKDOWN, JupyterCellType.RAW, JupyterCellType.HTML, JupyterCellType.HEADING -> return
      JupyterCellType.CODE,
      JupyterCellType.CODE_OR_MAGIC, JupyterCellType.MAGIC,
      JupyterCellType.UNDEFINED, JupyterCellType.SQL,
      JupyterCellType.DATA_INPUT, JupyterCellType.DATA_WRANGLER -> {
        dest.outputs = outputs?.outputs
        dest.executionCount = executionCount
        dest.metadata = metadata
        // The restored cell is always marked as not executing, whatever it was when snapshotted.
        dest.executing = false
      }
    }
  }

  /**
   * Returns this when there are no outputs or they are already an OutputsSoftRef; only an
   * OutputsCopy yields a new instance.
   */
  fun copyWithSoftRef(): JupyterCellData {
    return when (outputs) {
      null -> this
      is OutputsSoftRef -> this
      is OutputsCopy -> JupyterCellData(cellType, executionCount, OutputsSoftRef(outputs.outputs), metadata, id)
    }
  }
}

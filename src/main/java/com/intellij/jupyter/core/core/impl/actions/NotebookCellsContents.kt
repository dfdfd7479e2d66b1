package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.TextRange
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.lang.ref.SoftReference

/** The text of some cells, markers included, with their notebook data (type, outputs, metadata) when the editor has a notebook. */
class NotebookCellsContents private constructor(val rawText: String, val jupyterCells: List<JupyterCellData>?) {
  /**
   * Joined by "\n", each cell taken from its marker line start to its last line end. For example,
   * two cells give "#%%\na\n#%% md\nb".
   */
  constructor(editor: EditorImpl, cells: List<NotebookCellLines.Interval>) : this(
    cells.joinToString("\n") {
      editor.document.getText(TextRange(editor.document.getLineStartOffset(it.lines.first), editor.document.getLineEndOffset(it.lines.last)))
    },
    editor.notebookOrNull?.let { notebook -> cells.map { JupyterCellData(notebook.getCell(it.ordinal)) } }
  )

  /** Puts these cells on the clipboard, where [getFromClipboard] finds them. */
  fun pushToClipboard() {
    // Offers two flavors: notebook editors can take the cells with their data, and any other
    // target gets plain text.
    CopyPasteManager.getInstance().setContents(object : Transferable {
      override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(FLAVOR, DataFlavor.stringFlavor)
      override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor in transferDataFlavors
      // Every flavor except FLAVOR gets rawText.
      override fun getTransferData(flavor: DataFlavor): Any = if (flavor == FLAVOR) this@NotebookCellsContents else rawText
    })
  }

  companion object {
    /**
     * getFromClipboard looks up this same flavor.
     */
    val FLAVOR = DataFlavor(NotebookCellsContents::class.java, "Notebook cells")

    /** The cells that were copied to the clipboard, if it holds cells. */
    fun getFromClipboard(): NotebookCellsContents? =
      runCatching {
        // The IDE clipboard is tried first, then the system clipboard. Any failure gives null
        // through runCatching.
        CopyPasteManager.getInstance().getContents<NotebookCellsContents>(FLAVOR)
        ?: Toolkit.getDefaultToolkit().systemClipboard.getData(FLAVOR) as? NotebookCellsContents
      }.getOrNull()
  }
}

/** Outputs kept by copied cell data: a copy while it is held, a soft reference once it only waits in a history. */
sealed class Outputs {
  abstract val outputs: JupyterOutputs?
}

/**
 * Keeps the outputs as long as this object is reachable.
 */
class OutputsCopy(override val outputs: JupyterOutputs) : Outputs()

class OutputsSoftRef(outputs: JupyterOutputs) : Outputs() {
  private val ref = SoftReference(outputs)
  /**
   * Null once the collector has reclaimed the outputs, so callers must handle null.
   */
  override val outputs: JupyterOutputs? get() = ref.get()
}

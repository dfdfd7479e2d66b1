// Stand-in for the notebook UI layer's cell manager of an editor.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

class NotebookCellInlayManager private constructor(val editor: Editor) : Disposable {
  private val cells = mutableListOf<EditorCell>()

  fun getCells(): List<EditorCell> = cells.toList()

  fun setCells(newCells: List<EditorCell>) {
    cells.clear()
    cells += newCells
  }

  override fun dispose() {}

  companion object {
    private val KEY: Key<NotebookCellInlayManager> = Key.create("notebook.cell.inlay.manager")

    fun install(editor: Editor): NotebookCellInlayManager = NotebookCellInlayManager(editor).also { editor.putUserData(KEY, it) }

    fun get(editor: Editor): NotebookCellInlayManager? = editor.getUserData(KEY)
  }
}

package com.intellij.jupyter.core.core.impl.actions

import com.intellij.openapi.editor.Editor

/** Moves cells dragged by their marker within a notebook editor; cells move by actions here. */
object NotebookCellDropHandler {
  /**
   * Leaves [editor] unchanged, so dragging a marker moves no cell.
   */
  fun install(editor: Editor) {}
}

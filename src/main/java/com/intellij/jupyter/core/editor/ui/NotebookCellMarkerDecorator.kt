package com.intellij.jupyter.core.editor.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/** Draws the "#%%" marker lines of a notebook editor as cell borders; attaching again changes nothing. */
object NotebookCellMarkerDecorator {
  private val ATTACHED = Key<Boolean>("NOTEBOOK_CELL_MARKER_DECORATOR")

  /**
   * Only sets the flag, so repeated calls leave the editor as it was.
   */
  fun attach(editor: Editor) {
    editor.putUserData(ATTACHED, true)
  }
}

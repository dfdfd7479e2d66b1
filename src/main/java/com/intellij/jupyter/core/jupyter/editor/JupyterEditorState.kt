/*
 * Saved state of a notebook editor: the inner text editor's state plus per-cell output view
 * settings, with merging left wholly to the text editor state.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.notebooks.visualization.ui.NotebookPositionKeeper
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import java.awt.Dimension

/** What a notebook editor restores when reopened: the text editor's state, folded sections, output views and scroll position. */
data class JupyterEditorState(
  val textEditorState: FileEditorState,
  val collapsedSections: List<Int>,
  val cellStates: List<CellState>,
  val position: NotebookPositionKeeper.Position?,
) : FileEditorState {
  data class OutputState(val size: Dimension?, val resized: Boolean, val collapsed: Boolean, val maximized: Boolean)

  data class OutputsState(val scrollingEnabled: Boolean, val items: List<OutputState>?)

  /**
   * One entry per cell; null outputs means the cell has no saved output view state.
   */
  data class CellState(val outputs: OutputsState?)

  /**
   * Folded sections, cell states and position are ignored here, so only the two text editor states
   * decide.
   */
  override fun canBeMergedWith(other: FileEditorState, level: FileEditorStateLevel): Boolean =
    other is JupyterEditorState && textEditorState.canBeMergedWith(other.textEditorState, level)
}

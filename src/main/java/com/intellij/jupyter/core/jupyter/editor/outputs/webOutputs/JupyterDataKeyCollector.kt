package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor

/** The outputs of a cell that a browser shows, by their index among the cell's outputs. */
data class JupyterWebOutputInfo(val cellOrdinal: Int, val outputs: List<Pair<JupyterOutput, Int>>)

/**
 * Gathers a cell's outputs that no Swing view shows into one browser output: it is fed each such output and, at the end of the
 * cell, null, on which it gives what it gathered.
 */
class JupyterDataKeyCollector {
  /**
   * Output and its index among the cell's outputs, in feeding order.
   */
  private val gathered = mutableListOf<Pair<JupyterOutput, Int>>()

  fun createOutputInfo(output: Pair<JupyterOutput, Int>?, interval: NotebookCellLines.Interval, editor: Editor): JupyterWebOutputInfo? {
    if (output != null) {
      gathered += output
      // Each fed output is held back; nothing is shown until the cell ends.
      return null
    }
    // Copies before clearing, so the info keeps its outputs and the collector starts empty for the
    // next cell; a cell with nothing gathered gives null. Example: feeding (o1, 0), (o3, 2), then
    // null gives both.
    return gathered.takeIf { it.isNotEmpty() }?.let { JupyterWebOutputInfo(interval.ordinal, it.toList()) }.also { gathered.clear() }
  }
}

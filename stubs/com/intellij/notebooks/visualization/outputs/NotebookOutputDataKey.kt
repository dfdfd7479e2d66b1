// Stand-in for the notebook UI layer's outputs: the data key of one output (what an output view shows) and the extractors
// that give a cell's keys (registered under com.intellij.notebooks.visualization.outputs.notebookOutputDataKeyExtractor).
package com.intellij.notebooks.visualization.outputs

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

interface NotebookOutputDataKey {
  /** The text that tells two outputs apart when a cell's outputs change. */
  val contentForDiffing: Any
  val statisticKey: NotebookOutputKeyType get() = NotebookOutputKeyType.OTHER
}

interface NotebookOutputDataKeyExtractor {
  /** The output keys of a cell, or null when this extractor does not know the editor. */
  fun extract(editor: Editor, interval: NotebookCellLines.Interval): List<NotebookOutputDataKey>?

  companion object {
    val EP_NAME = ExtensionPointName<NotebookOutputDataKeyExtractor>("com.intellij.notebooks.visualization.outputs.notebookOutputDataKeyExtractor")
  }
}

/** An output view that is told when it is first on screen. */
interface NotebookOutputInlayShowable {
  var shown: Boolean
}

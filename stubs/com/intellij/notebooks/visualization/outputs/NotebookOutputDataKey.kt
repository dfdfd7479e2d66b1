// Stand-in for the notebook UI layer's outputs: the data key of one output (what an output view shows), the extractors
// that give a cell's keys (registered under com.intellij.notebooks.visualization.outputs.notebookOutputDataKeyExtractor)
// and the factories that make the views of keys (registered under ...outputs.notebookOutputComponentFactory).
package com.intellij.notebooks.visualization.outputs

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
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

/** Makes the views of a cell's outputs. */
interface NotebookOutputComponentFactory {
  /**
   * The view of the first of [outputs], a cell's keys from there on; it may show some of the keys after it too.
   * Null when this factory makes no view for that key.
   */
  fun createComponent(editor: EditorImpl, outputs: List<NotebookOutputDataKey>): CreatedComponent?

  /** A view and the number of keys it shows. */
  class CreatedComponent(val component: javax.swing.JComponent, val keyCount: Int = 1)

  companion object {
    val EP_NAME = ExtensionPointName<NotebookOutputComponentFactory>("com.intellij.notebooks.visualization.outputs.notebookOutputComponentFactory")
  }
}

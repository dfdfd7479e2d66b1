// Stand-in for the notebook UI layer's NotebookEditorCellSelectionDetector of the editor view (nothing to draw here).
package com.intellij.notebooks.visualization.ui.providers.selection

object NotebookEditorCellSelectionDetector {
  fun install(manager: com.intellij.notebooks.visualization.NotebookCellInlayManager) {}
}

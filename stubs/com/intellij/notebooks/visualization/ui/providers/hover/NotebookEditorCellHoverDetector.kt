// Stand-in for the notebook UI layer's NotebookEditorCellHoverDetector of the editor view (nothing to draw here).
package com.intellij.notebooks.visualization.ui.providers.hover

object NotebookEditorCellHoverDetector {
  fun install(manager: com.intellij.notebooks.visualization.NotebookCellInlayManager) {}
}

// Stand-in for the notebook UI layer's NotebookEditorScrollEndDetector of the editor view (nothing to draw here).
package com.intellij.notebooks.visualization.ui.providers.scroll

object NotebookEditorScrollEndDetector {
  fun install(editor: com.intellij.openapi.editor.Editor) {}
}

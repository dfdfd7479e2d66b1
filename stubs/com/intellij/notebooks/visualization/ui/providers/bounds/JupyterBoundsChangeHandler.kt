// Stand-in for the notebook UI layer's JupyterBoundsChangeHandler of the editor view (nothing to draw here).
package com.intellij.notebooks.visualization.ui.providers.bounds

object JupyterBoundsChangeHandler {
  fun install(editor: com.intellij.openapi.editor.Editor) {}
}

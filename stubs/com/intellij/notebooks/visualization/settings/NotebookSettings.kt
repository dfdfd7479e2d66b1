// Stand-in for the notebook UI layer's settings: how tall an output may grow in the editor, in lines.
package com.intellij.notebooks.visualization.settings

class NotebookSettings private constructor() {
  var outputMaxHeightInEditorLines: Int = 30

  companion object {
    private val instance = NotebookSettings()
    @JvmStatic fun getInstance(): NotebookSettings = instance
  }
}

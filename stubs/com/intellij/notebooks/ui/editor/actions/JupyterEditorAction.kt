// Stand-in for the notebook UI layer's notebook editor actions and data context.
package com.intellij.notebooks.ui.editor.actions

interface JupyterEditorAction {
  val availableInReadOnly: Boolean get() = false
}

// Stand-in for the notebook UI layer's command/edit mode: an editor here is always in edit mode.
package com.intellij.notebooks.ui.editor.actions.command.mode

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

object NotebookEditorModeListenerAdapter {
  private val INSTALLED: Key<Boolean> = Key.create("notebook.editor.mode.listener")

  @JvmStatic fun setupForEditor(editor: Editor) = editor.putUserData(INSTALLED, true)
}

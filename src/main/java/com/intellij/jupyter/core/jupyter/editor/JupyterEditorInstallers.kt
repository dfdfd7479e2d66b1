package com.intellij.jupyter.core.jupyter.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/** Marks a notebook editor whose set-up is done. */
object JupyterEditorInitializationFlag {
  private val KEY = Key<Boolean>("JUPYTER_EDITOR_INITIALIZED")

  fun install(editor: Editor) = editor.putUserData(KEY, true)

  /**
   * False until install runs; an unset key reads as null, hence the comparison with true.
   */
  fun isInitialized(editor: Editor): Boolean = editor.getUserData(KEY) == true
}

fun Editor.isJupyterInitialized(): Boolean = JupyterEditorInitializationFlag.isInitialized(this)

/** The cell pointers of a notebook editor follow its cells (the pointer factory does it); this creates the factory. */
object JupyterIntervalPointerChangeListener {
  fun install(editor: Editor) {
    // Called only for its side effect: getting the factory creates it for this editor.
    com.intellij.notebooks.visualization.NotebookIntervalPointerFactory.get(editor)
  }
}

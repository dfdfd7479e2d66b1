package com.intellij.jupyter.core.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/**
 * Watches the embedded browser of a notebook's web outputs and reloads them when it fails. No
 * browser runs here, so there is nothing to watch beyond marking the editor.
 */
object NotebookCefHealthManager {
  private val INSTALLED: Key<Boolean> = Key.create("notebook.cef.health")

  /**
   * The parent is not used. Installing only marks the editor, so a second call changes nothing.
   */
  @Suppress("UNUSED_PARAMETER")
  fun install(parent: Disposable, editor: Editor) = editor.putUserData(INSTALLED, true)
}

package com.intellij.jupyter.core.jupyter.editor.controllers.above

import com.intellij.openapi.editor.Editor

/** Shows the toolbar above the selected cell of a notebook editor (none in the plain editor here). */
object JupyterAboveCellToolbarManager {
  /**
   * Installs nothing; calling it leaves the editor unchanged.
   */
  fun install(editor: Editor) {}
}

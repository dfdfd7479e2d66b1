package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.openapi.editor.Editor

/** Connects a notebook editor to its kernel session when it opens; sessions start on the first run here. */
object JupyterNotebookConnectionListener {
  /**
   * Opening an editor starts no kernel and sends no request.
   */
  fun initFor(editor: Editor) {}
}

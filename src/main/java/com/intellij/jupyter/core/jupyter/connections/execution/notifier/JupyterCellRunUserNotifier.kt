package com.intellij.jupyter.core.jupyter.connections.execution.notifier

import com.intellij.openapi.editor.Editor

/** Tells the user about cells of a notebook editor that finished running (the finish notice service does it here). */
object JupyterCellRunUserNotifier {
  /**
   * Adds no listener to the editor and keeps no reference to it.
   */
  fun install(editor: Editor) {}
}

package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import com.intellij.openapi.editor.Editor

/** The browser side of a notebook editor's HTML outputs; without a browser here, outputs show as text. */
object JupyterWebOutputApi {
  /**
   * Installs nothing; the editor gets no browser view.
   */
  fun install(editor: Editor) {}
}

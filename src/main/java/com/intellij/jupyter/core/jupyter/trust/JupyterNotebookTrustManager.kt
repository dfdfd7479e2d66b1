package com.intellij.jupyter.core.jupyter.trust

import com.intellij.openapi.editor.Editor

/** Decides whether a notebook's HTML and JavaScript outputs may run; a notebook opened here shows them as text. */
object JupyterNotebookTrustManager {
  fun install(editor: Editor) {}
}

// Stand-in for the notebook UI layer's output console set-up: the console editor takes the notebook editor's look.
package com.intellij.notebooks.visualization.r.inlays.components

import com.intellij.openapi.editor.impl.EditorImpl

/** Sets up [consoleEditor] as an output console of this notebook editor; the stand-in keeps the console's defaults. */
fun EditorImpl.initOutputTextConsole(consoleEditor: EditorImpl, maxHeightInLines: Int) {}

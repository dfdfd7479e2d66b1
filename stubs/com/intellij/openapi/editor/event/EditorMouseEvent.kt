// Stand-in for the IDE's editor mouse events and folding listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor

class EditorMouseEvent(val editor: Editor, val mouseEvent: java.awt.event.MouseEvent)

interface FoldingListener {
  fun onFoldProcessingEnd() {}
}

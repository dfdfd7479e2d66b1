// Stand-in for the IDE's editor context menu handlers: the action group that an editor's context menu shows.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.event.EditorMouseEvent

abstract class ContextMenuPopupHandler {
  abstract fun getActionGroupId(event: EditorMouseEvent): String?

  /** Shows the group registered under the id that [getActionGroupId] gives. */
  abstract class ById : ContextMenuPopupHandler()
}

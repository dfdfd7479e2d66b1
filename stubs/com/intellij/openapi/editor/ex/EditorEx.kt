// Stand-in for the IDE's extended editor interface.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor

interface EditorEx : Editor {
  override var isViewer: Boolean

  /** The id of the action group of the editor's context menu. */
  fun setContextMenuGroupId(groupId: String?) = putUserData(CONTEXT_MENU_GROUP_ID, groupId)

  val gutterComponentEx: EditorGutterComponentEx get() = EditorGutterComponentEx()

  companion object {
    val CONTEXT_MENU_GROUP_ID: com.intellij.openapi.util.Key<String> = com.intellij.openapi.util.Key.create("editor.context.menu.group.id")
  }
}

/** The gutter of an editor. */
class EditorGutterComponentEx {
  var gutterPopupGroup: com.intellij.openapi.actionSystem.ActionGroup? = null
    private set

  fun setGutterPopupGroup(group: com.intellij.openapi.actionSystem.ActionGroup?) { gutterPopupGroup = group }
  fun setPaintBackground(value: Boolean) {}
  fun repaint() {}
}

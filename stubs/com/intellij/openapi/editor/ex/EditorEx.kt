// Stand-in for the IDE's extended editor interface.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor

interface EditorEx : Editor {
  override var isViewer: Boolean

  /** The id of the action group of the editor's context menu. */
  fun setContextMenuGroupId(groupId: String?) = putUserData(CONTEXT_MENU_GROUP_ID, groupId)

  val gutterComponentEx: EditorGutterComponentEx get() = EditorGutterComponentEx()

  override val markupModel: com.intellij.openapi.editor.markup.MarkupModel
  val settings: com.intellij.openapi.editor.EditorSettings
  var isCaretEnabled: Boolean
  override var highlighter: com.intellij.openapi.editor.highlighter.EditorHighlighter
  fun setFile(file: com.intellij.openapi.vfs.VirtualFile)

  companion object {
    val CONTEXT_MENU_GROUP_ID: com.intellij.openapi.util.Key<String> = com.intellij.openapi.util.Key.create("editor.context.menu.group.id")
  }
}

/** The gutter of an editor. */
class EditorGutterComponentEx {
  var gutterPopupGroup: com.intellij.openapi.actionSystem.ActionGroup? = null
    private set

  fun setGutterPopupGroup(group: com.intellij.openapi.actionSystem.ActionGroup?) { gutterPopupGroup = group }
  /**
   * Ignored in this stub; the IDE's gutter stops or resumes painting its background.
   */
  fun setPaintBackground(value: Boolean) {}
  fun repaint() {}

  var lineNumberConverter: com.intellij.openapi.editor.LineNumberConverter? = null
}

/** The markup model of an editor that also draws the error stripe. */
interface EditorMarkupModel : com.intellij.openapi.editor.markup.MarkupModel {
  var isErrorStripeVisible: Boolean
}

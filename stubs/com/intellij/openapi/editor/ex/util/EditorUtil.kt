// Stand-in for the IDE's editor utilities: what is disposed with an editor lives as long as its project here.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer

object EditorUtil {
  /** The font of editor text (a monospaced font here). */
  @JvmStatic fun getEditorFont(): java.awt.Font = java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 13)

  @JvmStatic
  fun disposeWithEditor(editor: Editor, disposable: Disposable) {
    Disposer.register(editor.project ?: ApplicationManager.getApplication(), disposable)
  }
}

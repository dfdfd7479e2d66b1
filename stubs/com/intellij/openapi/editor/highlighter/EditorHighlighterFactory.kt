// Stand-in for the IDE's highlighter factory: files get the plain-text highlighter.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class EditorHighlighterFactory private constructor() {
  /**
   * Ignores project and file and always returns plain-text attributes, unlike the IDE, which
   * chooses a highlighter by file type.
   */
  fun createEditorHighlighter(project: Project?, file: VirtualFile): EditorHighlighter =
    LexerEditorHighlighter(EditorColorsManager.getInstance().globalScheme)

  companion object {
    private val instance = EditorHighlighterFactory()
    @JvmStatic fun getInstance(): EditorHighlighterFactory = instance
  }
}

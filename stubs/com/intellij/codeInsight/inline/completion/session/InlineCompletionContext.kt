// Stand-in for the IDE's inline completion context: where the editor's current suggestion starts and ends.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

class InlineCompletionContext(val editor: Editor, private val start: Int, private val end: Int) {
  fun startOffset(): Int = start
  fun endOffset(): Int = end

  companion object {
    val KEY: Key<InlineCompletionContext> = Key.create("inline.completion.context")

    @JvmStatic
    fun getOrNull(editor: Editor): InlineCompletionContext? = editor.getUserData(KEY)
  }
}

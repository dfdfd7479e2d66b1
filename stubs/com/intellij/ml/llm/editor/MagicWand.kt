// Stand-in for the AI core plug-in's progress mark at the caret: remembers which editors show it.
package com.intellij.ml.llm.editor

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

class MagicWand(private val editor: Editor, private val token: String) {
  fun start() { active[editor] = token }

  fun stop() { active.remove(editor, token) }

  companion object {
    private val active = ConcurrentHashMap<Editor, String>()
  }
}

// Stand-in for the Terminal plug-in's editor checks: its prompt editor is marked with a key.
package org.jetbrains.plugins.terminal.block.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

object TerminalDataContextUtils {
  @JvmField val IS_PROMPT_EDITOR_KEY: Key<Boolean> = Key.create("terminal.prompt.editor")

  fun isPromptEditor(editor: Editor): Boolean = editor.getUserData(IS_PROMPT_EDITOR_KEY) == true
}

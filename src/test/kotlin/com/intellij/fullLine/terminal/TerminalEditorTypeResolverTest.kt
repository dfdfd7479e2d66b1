/*
 * Checks that inline completion treats an editor as a terminal once it carries the prompt-editor
 * flag, and as a main editor otherwise.
 */
package com.intellij.fullLine.terminal

import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.ml.inline.completion.impl.testEditor
import org.jetbrains.plugins.terminal.block.util.TerminalDataContextUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TerminalEditorTypeResolverTest {
  @Test
  fun `the terminal's prompt editor is a terminal for inline completion, other editors keep their kind`() {
    val editor = testEditor("git che", "prompt.txt")
    assertEquals(InlineCompletionEditorType.MAIN_EDITOR, InlineCompletionEditorType.get(editor))
    // The same editor changes kind through this user data key alone, not through its file.
    editor.putUserData(TerminalDataContextUtils.IS_PROMPT_EDITOR_KEY, true)
    assertEquals(InlineCompletionEditorType.TERMINAL, InlineCompletionEditorType.get(editor))
  }
}

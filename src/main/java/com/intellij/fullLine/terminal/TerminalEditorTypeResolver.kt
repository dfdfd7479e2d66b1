/*
 * Marks an editor as a terminal editor for inline completion when TerminalDataContextUtils reports
 * it as a prompt editor; for any other editor it returns null and claims no custom type.
 */
package com.intellij.fullLine.terminal

import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorTypeResolver
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.terminal.block.util.TerminalDataContextUtils

class TerminalEditorTypeResolver : InlineCompletionEditorTypeResolver {
  override fun getCustomEditorType(editor: Editor): InlineCompletionEditorType? {
    return if (TerminalDataContextUtils.isPromptEditor(editor)) {
      InlineCompletionEditorType.TERMINAL
    }
    else {
      null
    }
  }
}

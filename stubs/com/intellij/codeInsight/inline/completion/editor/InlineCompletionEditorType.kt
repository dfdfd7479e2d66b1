// Stand-in for the IDE's inline completion editor types: the kind of editor a completion runs in.
package com.intellij.codeInsight.inline.completion.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

enum class InlineCompletionEditorType {
  MAIN_EDITOR, XDEBUGGER, COMMIT_MESSAGES, AI_ASSISTANT_CHAT_INPUT, TERMINAL, UNKNOWN;

  companion object {
    @JvmField val KEY: Key<InlineCompletionEditorType> = Key.create("inline.completion.editor.type")

    /** The type that the registered resolvers give, else that of a file's editor. */
    @JvmStatic
    fun get(editor: Editor): InlineCompletionEditorType = editor.getUserData(KEY)
      ?: InlineCompletionEditorTypeResolver.EP_NAME.extensionList.firstNotNullOfOrNull { it.getCustomEditorType(editor) } ?: when {
      editor.virtualFile != null -> MAIN_EDITOR
      else -> UNKNOWN
    }
  }
}

// Stand-in for the IDE's extension point that tells the kind of a custom editor for inline completion.
package com.intellij.codeInsight.inline.completion.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

interface InlineCompletionEditorTypeResolver {
  fun getCustomEditorType(editor: Editor): InlineCompletionEditorType?

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<InlineCompletionEditorTypeResolver> = ExtensionPointName("com.intellij.inline.completion.editorTypeResolver")
  }
}

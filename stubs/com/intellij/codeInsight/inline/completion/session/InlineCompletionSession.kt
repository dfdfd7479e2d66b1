// Stand-in for the IDE's inline completion session: the suggestion an editor shows, kept in the editor's user data.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

class InlineCompletionSession(val editor: Editor, val provider: InlineCompletionProvider, val request: InlineCompletionRequest) {
  class State(val elements: List<InlineCompletionElement>, val data: com.intellij.openapi.util.UserDataHolderBase = com.intellij.openapi.util.UserDataHolderBase())

  class Context(val editor: Editor) {
    var state: State = State(emptyList())
  }

  val context: Context = Context(editor)

  companion object {
    private val KEY = Key.create<InlineCompletionSession>("inline.completion.session")

    @JvmStatic
    fun getOrNull(editor: Editor): InlineCompletionSession? = editor.getUserData(KEY)

    fun start(editor: Editor, provider: InlineCompletionProvider, request: InlineCompletionRequest, elements: List<InlineCompletionElement>,
              data: com.intellij.openapi.util.UserDataHolderBase = com.intellij.openapi.util.UserDataHolderBase()): InlineCompletionSession =
      InlineCompletionSession(editor, provider, request).also { it.context.state = State(elements, data); editor.putUserData(KEY, it) }

    fun remove(editor: Editor) = editor.putUserData(KEY, null)
  }
}

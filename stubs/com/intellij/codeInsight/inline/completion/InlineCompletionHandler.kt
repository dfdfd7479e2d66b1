// Stand-in for the IDE's inline completion handler and session: one handler per editor runs the enabled providers for an event.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile
import kotlinx.coroutines.runBlocking

class InlineCompletionHandler(val editor: Editor) {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<InlineCompletionEventListener>()

  fun addEventListener(listener: InlineCompletionEventListener) { listeners += listener }

  fun removeEventListener(listener: InlineCompletionEventListener) { listeners -= listener }

  private fun fire(event: InlineCompletionEventType) = listeners.forEach { it.on(event) }

  /** Runs the first enabled provider that answers the event and keeps its suggestion as the editor's session. */
  fun invokeEvent(event: InlineCompletionEvent) {
    val request = event.toRequest() ?: return
    val providers = InlineCompletionProvider.EP_NAME.extensionList.filter { it.isEnabled(event) }
    // Runs to the end on the calling thread here; the IDE's handler computes the suggestion in a
    // coroutine and returns at once.
    runBlocking {
      for (provider in providers) {
        fire(InlineCompletionEventType.Request(System.currentTimeMillis(), request, provider.javaClass))
        val variant = provider.getSuggestion(request).getVariants().firstOrNull() ?: continue
        val elements = mutableListOf<InlineCompletionElement>().also { l -> variant.elements.collect { l += it } }
        if (elements.isEmpty()) continue
        elements.forEachIndexed { i, element -> fire(InlineCompletionEventType.Computed(element, 0, i)) }
        InlineCompletionSession.start(editor, provider, request, elements, variant.data)
        fire(InlineCompletionEventType.Show)
        break
      }
    }
  }

  /**
   * Tells the shown suggestion about [event] (typing or a lookup change): its provider's update manager changes it,
   * keeps it, or ends the session.
   */
  fun update(event: InlineCompletionEvent) {
    val session = InlineCompletionSession.getOrNull(editor) ?: return
    val snapshot = com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant.Snapshot(session.context.state.data, session.context.state.elements)
    when (val result = session.provider.getSuggestionUpdateManager().update(event, snapshot)) {
      is com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager.UpdateResult.Changed ->
        session.context.state = com.intellij.codeInsight.inline.completion.session.InlineCompletionSession.State(result.snapshot.elements, session.context.state.data)
      com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager.UpdateResult.Invalidated -> InlineCompletionSession.remove(editor)
      com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager.UpdateResult.Same -> Unit
    }
  }

  /**
   * Accepts the shown suggestion: its text is typed at the caret (text already after the caret is stepped over), the
   * caret goes after it, and the provider's insert handler runs.
   */
  fun insert() {
    val session = InlineCompletionSession.getOrNull(editor) ?: return
    InlineCompletionSession.remove(editor)
    val start = editor.caretModel.offset
    var offset = start
    for (element in session.context.state.elements) {
      when (element) {
        is com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement -> offset += element.text.length
        is com.intellij.codeInsight.inline.completion.elements.InlineCompletionVirtualLineEndingElement -> Unit
        else -> { editor.document.insertString(offset, element.text); offset += element.text.length }
      }
    }
    editor.caretModel.moveToOffset(offset)
    val environment = InlineCompletionInsertEnvironment(editor, session.request.file, TextRange(start, offset), session.request, session.context.state.data)
    session.provider.getInsertHandler().afterInsertion(environment, session.context.state.elements)
  }
}

object InlineCompletion {
  private val KEY = Key.create<InlineCompletionHandler>("inline.completion.handler")

  /**
   * Creates and installs a handler when none is set; the IDE's call returns null then, as
   * installing is a separate step.
   */
  @JvmStatic
  fun getHandlerOrNull(editor: Editor): InlineCompletionHandler? =
    editor.getUserData(KEY) ?: InlineCompletionHandler(editor).also { handler ->
      editor.putUserData(KEY, handler)
      InlineCompletionInstallListener.EP_NAME.extensionList.forEach { it.handlerInstalled(editor, handler) }
    }
}

/** What an insert handler gets when a suggestion was inserted. */
class InlineCompletionInsertEnvironment(
  val editor: Editor,
  val file: PsiFile,
  val insertedRange: TextRange,
  val request: InlineCompletionRequest? = null,
  private val data: UserDataHolder = UserDataHolderBase(),
) : UserDataHolder by data

interface InlineCompletionInsertHandler {
  fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>)
}

open class DefaultInlineCompletionInsertHandler : InlineCompletionInsertHandler {
  override fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {}
}

/** The action that accepts the shown suggestion. */
class InsertInlineCompletionAction : AnAction("Insert Inline Completion") {
  override fun actionPerformed(e: AnActionEvent) {
    e.getData(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR)?.let { InlineCompletion.getHandlerOrNull(it)?.insert() }
  }
}

/** How the IDE renders inline text: the editor's default font attributes. */
object InlineCompletionFontUtils {
  /**
   * Always plain gray here; the IDE takes the colour and font from the editor's scheme.
   */
  @JvmStatic
  fun attributes(editor: Editor): com.intellij.openapi.editor.markup.TextAttributes =
    com.intellij.openapi.editor.markup.TextAttributes().apply { foregroundColor = java.awt.Color.GRAY }
}

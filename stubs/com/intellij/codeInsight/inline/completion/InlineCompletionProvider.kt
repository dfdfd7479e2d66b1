// Stand-in for the IDE's inline completion API: providers, events and requests.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration

@JvmInline
value class InlineCompletionProviderID(val id: String)

interface InlineCompletionProvider {
  val id: InlineCompletionProviderID

  /** How the provider shows itself in its suggestions' tooltip; null for the host's plain one. */
  val providerPresentation: InlineCompletionProviderPresentation? get() = null

  suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion

  fun isEnabled(event: InlineCompletionEvent): Boolean

  fun isEditorTypeSupported(editorType: com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType): Boolean = true

  /** What runs after the provider's suggestion was inserted. */
  fun getInsertHandler(): InlineCompletionInsertHandler = DefaultInlineCompletionInsertHandler()

  /** How the provider's shown suggestion follows the user's typing and the lookup. */
  fun getSuggestionUpdateManager(): com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager =
    object : com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager.Default() {}

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<InlineCompletionProvider> = ExtensionPointName("com.intellij.inline.completion.provider")
  }
}

abstract class DebouncedInlineCompletionProvider : InlineCompletionProvider {
  protected abstract suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration

  abstract suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion

  override suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion {
    // Every request waits here, direct calls included; the IDE's provider skips the delay for
    // requests it forces, which by default are direct calls.
    delay(getDebounceDelay(request))
    return getSuggestionDebounced(request)
  }
}

class InlineCompletionRequest(
  val event: InlineCompletionEvent,
  val file: PsiFile,
  val editor: Editor,
  val document: Document,
  val startOffset: Int,
  val endOffset: Int,
  val lookupElement: Any? = null,
) : UserDataHolderBase() {
  val requestId: Long = ids.incrementAndGet()

  private companion object {
    val ids = AtomicLong()
  }
}

interface InlineCompletionEvent {
  fun toRequest(): InlineCompletionRequest?

  /** Completion asked for by the user's own action at the caret. */
  class DirectCall(val editor: Editor, val caret: Caret, val context: DataContext? = null) : InlineCompletionEvent {
    override fun toRequest(): InlineCompletionRequest? = requestAtCaret(this, editor)
  }

  /** The user typed in the editor. */
  class DocumentChange(val typing: TypingEvent, val editor: Editor) : InlineCompletionEvent {
    override fun toRequest(): InlineCompletionRequest? = requestAtCaret(this, editor)
  }

  /** A suggestion was just accepted. */
  class SuggestionInserted(val editor: Editor, val providerId: InlineCompletionProviderID) : InlineCompletionEvent {
    override fun toRequest(): InlineCompletionRequest? = requestAtCaret(this, editor)
  }

  /** A live template was inserted. */
  class TemplateInserted(val editor: Editor) : InlineCompletionEvent {
    override fun toRequest(): InlineCompletionRequest? = requestAtCaret(this, editor)
  }

  class Backspace(val editor: Editor) : InlineCompletionEvent {
    override fun toRequest(): InlineCompletionRequest? = requestAtCaret(this, editor)
  }

  /** Completion asked for by a provider itself; [additionalData] says why. */
  class ManualCall(val editor: Editor, val providerId: InlineCompletionProviderID, val additionalData: UserDataHolderBase) : InlineCompletionEvent {
    override fun toRequest(): InlineCompletionRequest? = requestAtCaret(this, editor)

    companion object
  }

  /** An event of the completion lookup shown in the editor. */
  sealed interface InlineLookupEvent : InlineCompletionEvent {
    val event: com.intellij.codeInsight.lookup.LookupEvent
    val editor: Editor get() = event.lookup.editor
    val topLevelEditor: Editor get() = editor
  }

  /** The selected lookup item changed. */
  class LookupChange(override val event: com.intellij.codeInsight.lookup.LookupEvent) : InlineLookupEvent {
    override fun toRequest(): InlineCompletionRequest? = requestAtCaret(this, editor)
  }

  class LookupCancelled(override val event: com.intellij.codeInsight.lookup.LookupEvent) : InlineLookupEvent {
    override fun toRequest(): InlineCompletionRequest? = null
  }
}

/** What was typed: a line break, one symbol, or an enclosure closed by the editor's own pair insertion. */
sealed class TypingEvent(val typed: String, val offset: Int) {
  val range: com.intellij.openapi.util.TextRange get() = com.intellij.openapi.util.TextRange(offset, offset + typed.length)

  class OneSymbol(typed: Char, offset: Int) : TypingEvent(typed.toString(), offset)
  class NewLine(typed: String, offset: Int) : TypingEvent(typed, offset)
  class PairedEnclosureInsertion(typed: Char, offset: Int) : TypingEvent(typed.toString(), offset)
}

internal fun requestAtCaret(event: InlineCompletionEvent, editor: Editor): InlineCompletionRequest? {
  val project = editor.project ?: return null
  val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
  val offset = editor.caretModel.offset
  // Each request starts a new logs container in the editor, which the request's session logs into.
  com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer.create(editor)
  return InlineCompletionRequest(event, file, editor, editor.document, offset, offset)
}

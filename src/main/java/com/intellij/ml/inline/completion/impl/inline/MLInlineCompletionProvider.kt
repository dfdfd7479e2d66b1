/*
 * Base for ML inline completion providers: it filters incoming events by the global settings, the
 * UX mode and the editor type, computes the debounce delay under a read lock, and turns an
 * analyzed proposal into a suggestion. Two settings run through the whole class: whether
 * typing-like events may trigger completion, and whether the provider must coordinate with an
 * active code-completion lookup. Subclasses call onStarted, which may create the per-editor
 * session, before onRequestInitialized, which only updates a session that already exists. The
 * lookup is checked again just before a suggestion is built.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.DebouncedInlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.editor.InlineCompletionEditorType
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.diagnostic.CaretCustomLanguage
import com.intellij.ml.inline.completion.impl.diagnostic.IncompatibleUxMode
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.inline.lookup.MLCompletionLookupElement
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultiLinePolicies
import com.intellij.ml.inline.completion.impl.lang.MLCompletionLanguageUtils
import com.intellij.ml.inline.completion.impl.lock.completionPipelineReadAction
import com.intellij.ml.inline.completion.impl.session.MLCompletionSession
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresReadLock

import org.jetbrains.annotations.ApiStatus

import kotlin.time.Duration

@ApiStatus.Internal
abstract class MLInlineCompletionProvider : DebouncedInlineCompletionProvider() {
  /**
   * Every editor type passes here; the real filtering by editor type happens in isSupportedEditor,
   * reached through isApplicableEvent.
   */
  override fun isEditorTypeSupported(editorType: InlineCompletionEditorType): Boolean = true

  abstract override fun getInsertHandler(): MLCompletionInsertHandler
  abstract override fun getSuggestionUpdateManager(): MLCompletionSuggestionUpdateManager

  protected abstract fun getDebounce(): MLCompletionDebounce

  /**
   * The subclass's debounce policy runs inside a suspending read action, so it may read the
   * request's document safely under the lock.
   */
  final override suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration = readAction {
    getDebounce().providerDebounce(request)
  }

  protected suspend fun onStarted(inlineRequest: InlineCompletionRequest) {
    readAction {
      logCaretLanguage(inlineRequest)
      // Session creation is conditional; when no session is created, a later onRequestInitialized
      // finds nothing and does nothing.
      MLCompletionSession.createIfPossible(inlineRequest.editor)
    }
  }

  /**
   * Fires a CaretCustomLanguage event only when the language found at the caret differs from the
   * file's own language.
   */
  private fun logCaretLanguage(inlineRequest: InlineCompletionRequest) {
    val fileLanguage = inlineRequest.file.language
    val caretLanguage = MLCompletionLanguageUtils.getMostAccurateLanguage(inlineRequest)
    if (caretLanguage != fileLanguage) {
      MLCompletionSessionEventsReporter(
        inlineRequest.requestId,
        InlineCompletionLogsContainer.get(inlineRequest.editor)
      ).fire { CaretCustomLanguage(caretLanguage) }
    }
  }

  /**
   * Yields null when the editor has no session; otherwise it records the request position in that
   * session under a read lock.
   */
  protected suspend fun onRequestInitialized(request: MLCompletionRequest) = readAction {
    MLCompletionSession.getOrNull(request.parameters.editor)?.initializePosition(request.parameters.position)
  }

  /**
   * An event is accepted only if it maps to an editor and that editor's type is supported; a null
   * mapping rejects it.
   */
  protected fun isApplicableEvent(event: InlineCompletionEvent): Boolean = getEditorIfApplicable(event)?.let { isSupportedEditor(it) } ?: false

  
  protected open fun getEditorIfApplicable(event: InlineCompletionEvent): Editor? {
    // When triggerOnTypings is off, only direct calls and the ShowRemainingMultiline and
    // RemDevLookupFirstLine manual calls still yield an editor.
    val triggersOnTyping = MLCompletionSettings.getInstance().state.triggerOnTypings
    return when (event) {
      is InlineCompletionEvent.DirectCall -> event.editor
      is InlineCompletionEvent.DocumentChange -> event.editor.takeIf { triggersOnTyping }
      is InlineCompletionEvent.SuggestionInserted -> event.editor.takeIf { triggersOnTyping }
      is InlineCompletionEvent.TemplateInserted -> event.editor.takeIf { triggersOnTyping }
      is InlineCompletionEvent.LookupChange -> when (MLCompletionSettings.getInstance().uxMode()) {
        MLCompletionUxMode.Independent -> null
        MLCompletionUxMode.LookupItemWhenCollision -> {
          // Only a lookup item belonging to this provider instance triggers completion, and then
          // in the top-level editor.
          if (MLCompletionLookupElement.isInstanceFor(event.event.item, this)) {
            event.topLevelEditor.takeIf { triggersOnTyping }
          }
          else null
        }
      }
      is InlineCompletionEvent.Backspace -> when (MLCompletionSettings.getInstance().uxMode()) {
        MLCompletionUxMode.Independent -> null
        // The editor is returned only when the active lookup's current item is this provider's
        // element and typing triggers are on.
        MLCompletionUxMode.LookupItemWhenCollision -> runReadAction {
          val currentItem = LookupManager.getActiveLookup(event.editor)?.currentItem
          if (MLCompletionLookupElement.isInstanceFor(currentItem, this))
            event.editor
          else null
        }.takeIf {
          triggersOnTyping
        }
      }
      is InlineCompletionEvent.ManualCall -> when (event.purposeOrNull) {
        MLCompletionManualCallPurpose.AutoRetry -> event.editor.takeIf { triggersOnTyping }
        MLCompletionManualCallPurpose.LookupItemInserted -> event.editor.takeIf { triggersOnTyping }
        MLCompletionManualCallPurpose.ShowRemainingMultiline -> event.editor
        MLCompletionManualCallPurpose.RemDevLookupFirstLine -> event.editor
        null -> null
      }
      else -> null
    }
  }

  private fun isSupportedEditor(editor: Editor): Boolean =
    if (application.isUnitTestMode) true
    else when (InlineCompletionEditorType.get(editor)) {
      InlineCompletionEditorType.MAIN_EDITOR -> true
      // Off by default; subclasses opt in by overriding isXDebuggerEditorSupported.
      InlineCompletionEditorType.XDEBUGGER -> isXDebuggerEditorSupported()
      InlineCompletionEditorType.COMMIT_MESSAGES -> true
      InlineCompletionEditorType.AI_ASSISTANT_CHAT_INPUT -> false
      InlineCompletionEditorType.TERMINAL -> true
      InlineCompletionEditorType.UNKNOWN -> false
    }

  protected open fun isXDebuggerEditorSupported(): Boolean = false

  protected suspend fun AnalyzedMLCompletionProposal.checkUxCompatibilityAndGetSuggestion(request: MLCompletionRequest): InlineCompletionSuggestion {
    val editor = request.parameters.editor
    // A failed UX check is logged as IncompatibleUxMode and produces an empty suggestion instead
    // of an error.
    if (!completionPipelineReadAction(editor) { isUxModeCompatible(editor) }) {
      request.sessionLogger.fire { IncompatibleUxMode }
      return InlineCompletionSuggestion.Empty
    }

    return with(MLCompletionInlineCompletionUtils) {
      // The multi-line gate is passed as a callback, so the converter decides when it runs.
      toSuggestion(request, this@MLInlineCompletionProvider::finalMultilineAllowedCheck)
    }
  }

  private suspend fun finalMultilineAllowedCheck(request: MLCompletionRequest): Boolean {
    // Any active lookup in the project disables multi-line output before the language kit's policy
    // is consulted.
    if (LookupManager.getInstance(request.parameters.file.project).activeLookup != null) return false
    val multiLineSettings = MLCompletionMultiLinePolicies.toPolicy(request.languageKit.languageSettings.multilinePolicy, request)
    return multiLineSettings.check().isApplicable
  }

  @RequiresReadLock
  private fun isUxModeCompatible(editor: Editor): Boolean =
    when (MLCompletionSettings.getInstance().uxMode()) {
      MLCompletionUxMode.Independent -> true
      MLCompletionUxMode.LookupItemWhenCollision -> {
        val activeLookup = LookupManager.getActiveLookup(editor)
        val activeLookupItem = activeLookup?.currentItem
        // Compatible when there is no lookup or current item, or the item is any ML lookup
        // element, not necessarily this provider's.
        activeLookupItem == null || MLCompletionLookupElement.isInstance(activeLookupItem)
      }
    }
}

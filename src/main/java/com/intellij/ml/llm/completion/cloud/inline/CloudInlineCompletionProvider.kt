/*
 * Supplies inline completion from a cloud LLM by giving MLInlineCompletionProvider cloud-specific
 * parts: an insert handler, a suggestion update manager and a debounce. For each event, isEnabled
 * checks the global setting, sign-in, third-party conflicts, the event kind, whether the project
 * allows the assistant, and the language kit's own switch. getEditorIfApplicable also lets some
 * backspaces through. getSuggestionDebounced builds a CloudCompletionRequest, picks a client and
 * runs it through CloudCompletionRequestExecutor. Along the way it logs the invocation and the
 * chosen client, plus an empty result when nothing comes back or the job is cancelled.
 */
package com.intellij.ml.llm.completion.cloud.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.inline.MLCompletionDebounce
import com.intellij.ml.inline.completion.impl.inline.MLCompletionInsertHandler
import com.intellij.ml.inline.completion.impl.inline.MLCompletionSuggestionUpdateManager
import com.intellij.ml.inline.completion.impl.inline.MLInlineCompletionProvider
import com.intellij.ml.inline.completion.impl.lang.MLCompletionLanguageUtils
import com.intellij.ml.inline.completion.impl.thirdparty.MLCompletionThirdPartyConflictSupport
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.execution.CloudCompletionCache
import com.intellij.ml.llm.completion.cloud.services.cloudCompletionProjectScope
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.execution.CloudCompletionRequestExecutor
import com.intellij.ml.llm.completion.cloud.experiments.AIAExperimentFetcher
import com.intellij.ml.llm.completion.cloud.inline.removals.CloudCompletionOnRemovalTrigger
import com.intellij.ml.llm.completion.cloud.inline.removals.EditorRemovalsHistory
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.impl.CloudCompletionAuthImpl
import com.intellij.ml.llm.completion.impl.CloudCompletionSettingsImpl
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException

/**
 * Inline completion computed by the cloud LLM: the request is turned into a cloud request for the language's kit,
 * a client is chosen for it, and the client's streamed answer goes through the engine's pipeline.
 */
class CloudInlineCompletionProvider : MLInlineCompletionProvider() {
  override val id: InlineCompletionProviderID = InlineCompletionProviderID("CloudInlineCompletionProvider")

  override val providerPresentation: InlineCompletionProviderPresentation = CloudInlineCompletionProviderPresentation

  /**
   * Its language kit comes from CloudCompletionLanguageKit, the same lookup isEnabled uses.
   * Coroutines run in the project's cloud completion scope, and caching goes to
   * CloudCompletionCache.
   */
  private val insertHandler = object : MLCompletionInsertHandler(id) {
    override fun getLanguageKit(language: Language): MLCompletionLanguageKit? = CloudCompletionLanguageKit.get(language)

    override fun getCoroutineScope(project: Project): CoroutineScope = cloudCompletionProjectScope(project)

    override fun getCacheService(project: Project): MLInlineCompletionCache = CloudCompletionCache.getInstance(project)
  }

  /**
   * Built once per provider from the string inside id.
   */
  private val suggestionUpdateManager = CloudSuggestionUpdateManager(id.id)

  override fun getInsertHandler(): MLCompletionInsertHandler = insertHandler

  override fun getSuggestionUpdateManager(): MLCompletionSuggestionUpdateManager = suggestionUpdateManager

  override fun getDebounce(): MLCompletionDebounce = CloudCompletionDebounce

  /** Expressions typed in the debugger are completed by the debugger's own client. */
  override fun isXDebuggerEditorSupported(): Boolean = true

  /**
   * Checks that need no request come first, so the event becomes a request only after they pass.
   * The assistant check comes after because it needs the request's file and project. For example,
   * a signed-out user gets false at the second check, before the editor is touched.
   */
  override fun isEnabled(event: InlineCompletionEvent): Boolean {
    if (!CloudCompletionSettingsImpl.isEnabled) return false
    if (!CloudCompletionAuthImpl.isAuthenticated()) return false
    if (MLCompletionThirdPartyConflictSupport.getInstance().conflictExists()) return false
    if (!isApplicableEvent(event)) return false
    val request = event.toRequest() ?: return false
    if (!CloudCompletionAuthImpl.isAssistantAllowed(request.file.project)) return false
    // The language lookup and kit lookup run inside runReadAction. When no kit matches both the
    // language and the file extension, the event is refused.
    return runReadAction {
      val language = MLCompletionLanguageUtils.getMostAccurateLanguage(request)
      val kit = CloudCompletionLanguageKit[language, request.getFileExtension()] ?: return@runReadAction false
      kit.languageSettings.isEnabled()
    }
  }

  /**
   * Besides the engine's events, a deletion re-triggers completion when the line the user just removed is one the
   * language's removal triggers accept, such as a deleted return statement.
   */
  override fun getEditorIfApplicable(event: InlineCompletionEvent): Editor? =
    super.getEditorIfApplicable(event) ?: (event as? InlineCompletionEvent.Backspace)?.editor?.takeIf { isRemovalTrigger(it) }

  /**
   * Takes the last removed line from this editor's history. It then builds a request as a direct
   * call at the current caret and asks the language's removal triggers whether that line
   * qualifies. If there is no history, no removed line or no request, the result is false.
   */
  private fun isRemovalTrigger(editor: Editor): Boolean = runReadAction {
    val removed = EditorRemovalsHistory.get(editor)?.getLastRemovedLine() ?: return@runReadAction false
    val request = InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret).toRequest() ?: return@runReadAction false
    CloudCompletionOnRemovalTrigger.shouldTriggerOnRemoval(MLCompletionLanguageUtils.getMostAccurateLanguage(request), removed)
  }

  /**
   * onStarted runs first. The session logger is created before the try block so the cancellation
   * handler can also report through it.
   */
  override suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion {
    onStarted(request)
    val sessionLogger = MLCompletionSessionEventsReporter(request.requestId, InlineCompletionLogsContainer.get(request.editor))
    try {
      // The number is null when no fetcher is registered or the file's language has no group. It
      // is only passed along in CompletionInvoked.
      val experiment = readAction { AIAExperimentFetcher.getInstance()?.getExperimentNumber(request.file.language) }
      sessionLogger.fire { CompletionInvoked(request, Instant.now(), experiment) }

      // When the request cannot become a cloud request, the method returns Empty without logging
      // ResultProposals.
      val cloudRequest = CloudCompletionRequest.of(request) ?: return InlineCompletionSuggestion.Empty
      onRequestInitialized(cloudRequest)

      // If no client is found, ClientSelected logs a null name and the proposal stays null. That
      // case and an executor that returns null both log an empty ResultProposals and return Empty.
      val client = CloudCompletionClient.get(cloudRequest)
      cloudRequest.sessionLogger.fire { ClientSelected(client?.name) }
      val proposal = client?.let { CloudCompletionRequestExecutor(it).run(cloudRequest) }
      if (proposal == null) {
        sessionLogger.fire { ResultProposals(listOf(), Instant.now()) }
        return InlineCompletionSuggestion.Empty
      }
      // Only a non-null proposal reaches the UX compatibility check, which produces the final
      // suggestion.
      return proposal.checkUxCompatibilityAndGetSuggestion(cloudRequest)
    }
    catch (e: CancellationException) {
      // A session cancelled inside the try block still logs an empty result. Rethrowing then lets
      // coroutine cancellation continue.
      sessionLogger.fire { ResultProposals(listOf(), Instant.now()) }
      throw e
    }
  }
}

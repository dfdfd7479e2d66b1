/*
 * Adjusts an inline completion suggestion while the user keeps typing or uses the lookup, on top
 * of the default update manager. Subclasses supply the language kit and the cache service. The
 * language is resolved from the editor's current session request and logged there. A typed paired
 * enclosure that matches the suggestion's first unbalanced closer turns that closer into a skip
 * element. A lookup change either ends the session, cuts a multiline variant down to its first
 * line in place, or caches the whole proposal and schedules a manual call. Updates that leave no
 * text elements yield an empty variant.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.TypingEvent
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.codeWithMe.ClientId
import com.intellij.idea.AppMode
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.diagnostic.CaretCustomLanguage
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.inline.lookup.MLCompletionLookupElement
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.lang.MLCompletionLanguageUtils
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.enclosures
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findUnbalancedClosed
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class MLCompletionSuggestionUpdateManager protected constructor(
  private val providerId: String
) : InlineCompletionSuggestionUpdateManager.Default() {

    protected abstract fun getLanguageKit(language: Language): MLCompletionLanguageKit?

    protected abstract fun getCacheService(project: Project): MLInlineCompletionCache

    /**
     * Returns null when the editor has no inline completion session or the session has no request.
     * Otherwise it fires a CaretCustomLanguage event on every call, before looking up the kit.
     */
    private fun getLanguageKit(editor: Editor): MLCompletionLanguageKit? {
        val session = InlineCompletionSession.getOrNull(editor)
        val request = session?.request ?: return null

        val language = MLCompletionLanguageUtils.getMostAccurateLanguage(request)
        val logsContainer = InlineCompletionLogsContainer.get(request.editor)
        val sessionLogger = MLCompletionSessionEventsReporter(request.requestId, logsContainer)
        sessionLogger.fire { CaretCustomLanguage(language) }
        return getLanguageKit(language)
    }


    /**
     * Needs both a kit from the editor's session and a request built from the event; the context
     * is anchored at the request's end offset.
     */
    protected fun getProposalsContext(editor: Editor, event: InlineCompletionEvent): MLCompletionProposalsContext? {
        val kit = getLanguageKit(editor)
        val request = event.toRequest()
        return if (kit != null && request != null)
            MLCompletionProposalsContext(kit, request.editor, request.endOffset, request.file)
        else null
    }

    /**
     * In LookupItemWhenCollision mode, a lookup change keeps the provider updating without
     * variants only when the selected item is an MLCompletionLookupElement; every other case
     * defers to the default.
     */
    override fun updateWhileNoVariants(event: InlineCompletionEvent): Boolean = when (event) {
        is InlineCompletionEvent.LookupChange -> when (MLCompletionSettings.getInstance().uxMode()) {
            MLCompletionUxMode.Independent -> super.updateWhileNoVariants(event)

            MLCompletionUxMode.LookupItemWhenCollision ->
                MLCompletionLookupElement.isInstance(event.event.item)
        }

        else -> super.updateWhileNoVariants(event)
    }

    override fun update(
        event: InlineCompletionEvent,
        variant: InlineCompletionVariant.Snapshot
    ): InlineCompletionSuggestionUpdateManager.UpdateResult {
        return when (val result = super.update(event, variant)) {
            is InlineCompletionSuggestionUpdateManager.UpdateResult.Changed -> {
                // Skip elements alone leave nothing new to show, so a result made only of them is
                // replaced by the original variant with an empty element list.
                val hasMeaningfulElements = result.snapshot.elements.any { it is InlineCompletionTextElement }
                if (hasMeaningfulElements) result
                else InlineCompletionSuggestionUpdateManager.UpdateResult.Changed(variant.copy(emptyList()))
            }

            InlineCompletionSuggestionUpdateManager.UpdateResult.Same, InlineCompletionSuggestionUpdateManager.UpdateResult.Invalidated -> result
        }
    }

    override fun onDocumentChange(
        event: InlineCompletionEvent.DocumentChange,
        variant: InlineCompletionVariant.Snapshot
    ): InlineCompletionSuggestionUpdateManager.UpdateResult = when (val typing = event.typing) {
        is TypingEvent.PairedEnclosureInsertion -> {
            val context = getProposalsContext(event.editor, event)
            val kit = getLanguageKit(event.editor)
            // If either the context or the kit cannot be built, the paired insertion is handled
            // like ordinary typing by the default manager.
            if (context != null && kit != null) {
                onPairedEnclosureInsertion(variant, typing.typed, kit, context)
            } else {
                super.onDocumentChange(event, variant)
            }
        }

        is TypingEvent.NewLine, is TypingEvent.OneSymbol -> super.onDocumentChange(event, variant)
    }

    /**
     * Checks run in order: a conflicting lookup change invalidates, then a multiline variant on a
     * lookup change is reshaped, and anything else goes to the default.
     */
    override fun onLookupEvent(
        event: InlineCompletionEvent.InlineLookupEvent,
        variant: InlineCompletionVariant.Snapshot
    ): InlineCompletionSuggestionUpdateManager.UpdateResult {
        val topLevelEditor = event.topLevelEditor

        // Lookup events that conflict with the current suggestion end the session right away
        if (shouldLookupEventInvalidateSession(event)) {
            return InlineCompletionSuggestionUpdateManager.UpdateResult.Invalidated
        }

        fun fallback() = super.onLookupEvent(event, variant)

        // Only lookup changes on a multiline variant are reshaped; single-line variants take the
        // default path.
        if (event is InlineCompletionEvent.LookupChange && with(MLCompletionMultilineUtils) { variant.elements.isMultiline() }) {
            // A local client outside a remote dev host rewrites the variant in place; otherwise
            // the proposal is cached and requested again.
            if (ClientId.isLocal(ClientId.currentOrNull) && !AppMode.isRemoteDevHost()) {
                // Without first-line mode info on the variant data there is nothing to record, so
                // the default handling applies.
                val data = variant.data.getUserData(MLCompletionFirstLineModeInfo.KEY)
                  ?: return fallback()

                val context = getProposalsContext(topLevelEditor, event) ?: return fallback()

                val firstLineProposal = with(MLCompletionMultilineUtils) { variant.elements.extractFirstLine(context) }
                val newProposalState = data.copy(extractedFirstLine = firstLineProposal)
                // The extracted first line is stored for later steps, and a caret shift of 0 is
                // set for insertion.
                variant.data.putUserData(MLCompletionFirstLineModeInfo.KEY, newProposalState)
                variant.data.putUserData(MLCompletionInsertHandler.CARET_SHIFT_AFTER_INSERTION_KEY, 0)
                return InlineCompletionSuggestionUpdateManager.UpdateResult.Changed(variant.copy(firstLineProposal.line))
            } else {
                // Cache the whole proposal and request the first line again via a manual call
                val editorKey = runReadAction { LightweightCacheKey.of(topLevelEditor) }
                // Falls back to the lookup's project, read under a read action, when the editor
                // has no project.
                val project = topLevelEditor.project ?: runReadAction { event.event.lookup.project }
                val cacheService = getCacheService(project)
                // The text of all elements, skip elements included, is joined and stored under the
                // editor key with score 0.99.
                cacheService.cacheRaw(editorKey, RawMLCompletionProposal(
                  variant.elements.joinToString(
                    ""
                  ) { it.text }, 0.99))
                // invokeLater defers the manual call until after this update has returned
                // Invalidated.
                getApplication().invokeLater {
                    val event = InlineCompletionEvent.ManualCall.create(
                        topLevelEditor,
                        InlineCompletionProviderID(providerId),
                        MLCompletionManualCallPurpose.RemDevLookupFirstLine
                    )
                    InlineCompletion.getHandlerOrNull(topLevelEditor)?.invokeEvent(event)
                }
                return InlineCompletionSuggestionUpdateManager.UpdateResult.Invalidated
            }
        }
        return fallback()

    }

    /**
     * Example, assuming the kit's lexer treats ')' as a closer: typed ")" with one text element
     * "foo) + 1" gives an unbalanced offset of 3 and no newline. The element is split into text
     * "foo", skip ")" and text " + 1".
     */
    private fun onPairedEnclosureInsertion(
        variant: InlineCompletionVariant.Snapshot,
        typing: String,
        kit: MLCompletionLanguageKit,
        context: MLCompletionProposalsContext
    ): InlineCompletionSuggestionUpdateManager.UpdateResult {
        // Only single-character typing is handled; longer typed text invalidates.
        val enclosure = typing.singleOrNull()

        if (enclosure == null) return InlineCompletionSuggestionUpdateManager.UpdateResult.Invalidated

        // Only the leading run of text elements is examined; the first skip element ends it, and
        // an empty run invalidates.
        val elementsBeforeSkip = variant.elements.takeWhile { it is InlineCompletionTextElement }
        if (elementsBeforeSkip.isEmpty()) return InlineCompletionSuggestionUpdateManager.UpdateResult.Invalidated

        val lexer = kit.enclosures.lexer
        // The summarized context of the code before the offset lets enclosures opened there
        // balance closers in the suggestion.
        val lexingContext = context.lexedBeforeOffset.summarizedContext
        val textBeforeSkip = elementsBeforeSkip.joinToString("") { it.text }
        val unbalanced = lexer.accept(textBeforeSkip, lexingContext).lexemes.enclosures().findUnbalancedClosed(
            kit.enclosures.definition
        )
        // Only the first unbalanced closer counts, and only when it is the same character that was
        // typed.
        val unbalancedIndex = unbalanced.firstOrNull()?.takeIf {
            it.text == enclosure.toString()
        }?.offset
        if (unbalancedIndex == null || unbalancedIndex >= textBeforeSkip.length) {
            return InlineCompletionSuggestionUpdateManager.UpdateResult.Invalidated
        }

        // With this check we forbid to break a single-line format.
        val newLineIndex = textBeforeSkip.indexOf('\n').takeIf { it >= 0 }
        // A newline at or before the closer means it sits on a later line, so the suggestion is
        // invalidated rather than split.
        if (newLineIndex != null && newLineIndex <= unbalancedIndex) {
            return InlineCompletionSuggestionUpdateManager.UpdateResult.Invalidated
        }

        val newElements = mutableListOf<InlineCompletionElement>()
        var offset = 0
        // Keeps a running offset: elements ending at or before the closer are kept whole, and the
        // element containing it is split, after which the loop stops.
        for ((index, element) in elementsBeforeSkip.withIndex()) {
            if (offset + element.text.length <= unbalancedIndex) {
                newElements += element
                offset += element.text.length
                continue
            } else {
                val enclosureOffset = unbalancedIndex - offset

                // Requires a manipulator for the element; the !! throws if there is none. Empty
                // pieces on either side of the closer are dropped.
                with(InlineCompletionElementManipulator.getApplicable(element)!!) {
                    substring(element, 0, enclosureOffset)?.let {
                        if (it.text.isNotEmpty()) newElements += it
                    }
                    newElements += InlineCompletionSkipTextElement(enclosure.toString())
                    substring(element, enclosureOffset + 1, element.text.length)?.let {
                        if (it.text.isNotEmpty()) newElements += it

                    }
                }

                // index matches variant.elements because elementsBeforeSkip is its prefix, so the
                // rest, skip elements included, is appended unchanged.
                newElements.addAll(variant.elements.drop(index + 1))
                break
            }
        }

        return InlineCompletionSuggestionUpdateManager.UpdateResult.Changed(variant.copy(newElements))
    }

    /**
     * In LookupItemWhenCollision mode, a lookup change to any item that is not an
     * MLCompletionLookupElement ends the session. Independent mode and other lookup events never
     * do.
     */
    private fun shouldLookupEventInvalidateSession(event: InlineCompletionEvent.InlineLookupEvent): Boolean {
        return when (event) {
            is InlineCompletionEvent.LookupChange -> when (MLCompletionSettings.getInstance().uxMode()) {
                MLCompletionUxMode.Independent -> false

                MLCompletionUxMode.LookupItemWhenCollision ->
                    !MLCompletionLookupElement.isInstance(event.event.item)
            }

            else -> false
        }
    }
}

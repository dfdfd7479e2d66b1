/*
 * Decides whether inline full-line completion may run for an editor event, then computes one
 * suggestion per request and logs the session's events. getSuggestionDebounced builds a
 * FullLineRequest, picks the first suitable client and runs it through FullLineRequestExecutor.
 * The same call also holds the result back for a per-language minimum time. Slow, missing or
 * cancelled results end as an empty suggestion or a rethrown cancellation, and each of these paths
 * logs empty ResultProposals.
 */
package org.jetbrains.completion.full.line.impl.platform.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.ide.PowerSaveMode
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.diagnostic.SilentCompletion
import com.intellij.ml.inline.completion.impl.inline.MLCompletionDebounce
import com.intellij.ml.inline.completion.impl.inline.MLCompletionInsertHandler
import com.intellij.ml.inline.completion.impl.inline.MLCompletionSuggestionUpdateManager
import com.intellij.ml.inline.completion.impl.inline.MLInlineCompletionProvider
import com.intellij.ml.inline.completion.impl.lang.MLCompletionLanguageUtils
import com.intellij.ml.inline.completion.impl.thirdparty.MLCompletionThirdPartyConflictSupport
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.util.application
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.completion.full.line.FullLinePluginInfo
import org.jetbrains.completion.full.line.experiments.FullLineExperimentFetcher
import org.jetbrains.completion.full.line.impl.hardware.FullLineHardwareInfoService
import org.jetbrains.completion.full.line.impl.platform.request.engine.FullLineRequestExecutor
import org.jetbrains.completion.full.line.impl.providers.getSuitable
import org.jetbrains.completion.full.line.providers.FullLineCompletionClient
import org.jetbrains.completion.full.line.request.FullLineRequest
import org.jetbrains.completion.full.line.settings.FullLineSettings

class FullLineInlineCompletionProvider : MLInlineCompletionProvider() {
    override val id: InlineCompletionProviderID = InlineCompletionProviderID("FullLineInlineCompletionProvider")

    override val providerPresentation: FullLineInlineCompletionProviderPresentation = FullLineInlineCompletionProviderPresentation()

    /**
     * Created from id, so the handler reports under the same provider ID as this provider.
     */
    private val insertHandler: MLCompletionInsertHandler = FullLineInlineCompletionInsertHandler(id)

    private val suggestionUpdateManager: MLCompletionSuggestionUpdateManager =
        FullLineSuggestionUpdateManager(id.id)

    private val debounce: FullLineCompletionDebounce = FullLineCompletionDebounce

    override fun getInsertHandler(): MLCompletionInsertHandler = insertHandler

    override fun getSuggestionUpdateManager(): MLCompletionSuggestionUpdateManager = suggestionUpdateManager

    override fun getDebounce(): MLCompletionDebounce = debounce

    /**
     * Checks run from the cheapest global conditions to the per-request ones, and the first
     * failing check disables completion. The hardware check comes last, so it runs only when every
     * other check has passed.
     */
    override fun isEnabled(event: InlineCompletionEvent): Boolean {
        if (PowerSaveMode.isEnabled()) return false
        if (MLCompletionThirdPartyConflictSupport.getInstance().conflictExists()) return false
        if (FullLinePluginInfo.isInUnsupportedRemoteDevelopmentMode()) return false
        if (!isApplicableEvent(event)) return false
        // Events that cannot be turned into a request disable completion.
        val request = event.toRequest() ?: return false
        val language = MLCompletionLanguageUtils.getMostAccurateLanguage(request)
        if (!FullLineSettings.getInstance().isEnabled(language)) return false
        if (disabledDueIntegrationTest()) return false
        return isCompatibleHardware()
    }

    /**
     * The returned suggestion is empty when the request cannot be built, no client is found, or
     * the computation is silent.
     */
    override suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion {
        onStarted(request)
        val sessionLogger = MLCompletionSessionEventsReporter(
            request.requestId,
            InlineCompletionLogsContainer.get(request.editor)
        )

        try {
            val experimentVersion = FullLineExperimentFetcher.getInstance()?.getExperimentNumber(request.file.language)
            sessionLogger.fire { CompletionInvoked(request, Instant.now(), experimentVersion) }

            // Taken before the request is built, so the measured time includes request setup,
            // client choice, execution and the minimal-duration wait.
            val debounceStartTime = System.currentTimeMillis()

            val flRequest = FullLineRequest.of(request) ?: return InlineCompletionSuggestion.Empty

            onRequestInitialized(flRequest)

            // coroutineScope returns only after every child has finished, so the delay job holds
            // the result back even when the client is missing or finishes sooner.
            val completion = coroutineScope {
                // Keeps the scope alive for at least the minimal time before a suggestion is shown
                launch {
                    delay(flRequest.getMinimalDuration())
                }
                // A null return leaves the scope with no completion, but the scope still waits out
                // the launched delay.
                val client = getClient(flRequest) ?: return@coroutineScope null
                FullLineRequestExecutor(client).run(flRequest)
            }

            val measuredTime = (System.currentTimeMillis() - debounceStartTime)
                .toDuration(DurationUnit.MILLISECONDS)
            // For example, with silentComputationAfter at 2 s, a run of 2.5 s is silent and its
            // result is dropped even when it is not null.
            val silentCompletion = measuredTime > FullLineSettings.getInstance().silentComputationAfter()
            if (silentCompletion) {
                sessionLogger.fire { SilentCompletion }
            }

            if (completion == null || silentCompletion) {
                sessionLogger.fire { ResultProposals(listOf(), Instant.now()) }
                return InlineCompletionSuggestion.Empty
            }

            // Only a result that arrives in time and is not null gets here.
            return completion.checkUxCompatibilityAndGetSuggestion(flRequest)
        } catch (e: CancellationException) {
            sessionLogger.fire { ResultProposals(listOf(), Instant.now()) }
            throw e
        }
    }

    /**
     * Picks the first suitable client in the order getSuitable returns them. The selection is
     * logged even when none is found, in which case the logged name is null.
     */
    private fun getClient(request: FullLineRequest): FullLineCompletionClient? {
        val client = FullLineCompletionClient.getSuitable(request).firstOrNull()
        request.sessionLogger.fire { ClientSelected(client?.name) }
        return client
    }

    /**
     * Outside unit-test mode, any state other than COMPATIBLE keeps completion disabled.
     */
    private fun isCompatibleHardware() =
        FullLineHardwareInfoService.getInstance().getCompatibilityStateOrCheckAsync() ==
            FullLineHardwareInfoService.CompatibilityState.COMPATIBLE ||
            application.isUnitTestMode

    /**
     * The part of minTimeToShowMs not covered by delayBeforeInvocationMs. With 500 and 200 this
     * gives 300 ms. With 200 and 500, the -300 is coerced to 0 and there is no extra wait.
     */
    private fun FullLineRequest.getMinimalDuration(): Duration {
        val policy = supporterHolder.supporter.languageSettings.inlineDebouncePolicy
        return (policy.minTimeToShowMs - policy.delayBeforeInvocationMs).coerceAtLeast(0).toDuration(DurationUnit.MILLISECONDS)
    }

    /**
     * Returns true only inside an integration test, and only when neither the settings flag nor
     * the TEAMCITY_QUALITY_GATES environment variable allows completion there.
     */
    private fun disabledDueIntegrationTest(): Boolean {
        if (FullLineSettings.getInstance().isEnabledInIntegrationTest) return false
        if (System.getenv("TEAMCITY_QUALITY_GATES") != null) return false
        return ApplicationManagerEx.isInIntegrationTest()
    }
}

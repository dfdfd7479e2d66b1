/*
 * Decides whether an analyzed completion proposal is kept by asking a filter model about the
 * editor's current inline completion logs. run waits for those logs and gets a response from one
 * of three sources: a queued mock response, the kit's relevance checker, or UNAVAILABLE. It then
 * reports the response, the pass result and the elapsed time to the session logger before
 * returning.
 */
package com.intellij.ml.inline.completion.impl.relevance

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.diagnostic.FilterModelMessage
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class FilterModelProcessing(
  private val kit: MLCompletionLanguageKit,
  private val sessionLogger: MLCompletionSessionEventsReporter,
  private val enableFiltering: Boolean,
) {

  suspend fun run(proposal: AnalyzedMLCompletionProposal, request: MLCompletionRequest): Boolean {
    val st = System.currentTimeMillis()
    val container = InlineCompletionLogsContainer.get(request.parameters.editor)
    val currentLogs = container?.awaitAndGetCurrentLogs()
    val filterModelResponse = requestFilterModel(currentLogs)
    // Only a SKIP decision with filtering enabled rejects the proposal, so PASS, RANDOM_PASS,
    // UNAVAILABLE and DISABLED all pass. With filtering off, every proposal passes while the
    // model's decision is still logged.
    val pass = !(enableFiltering && filterModelResponse.decision == RelevanceModelResponse.Decision.SKIP)
    sessionLogger.fire { FilterModelMessage(proposal, filterModelResponse, pass, (System.currentTimeMillis() - st).toDuration(DurationUnit.MILLISECONDS), kit.languageSettings.filterModelState) }
    return pass
  }

  private fun requestFilterModel(currentLogs: List<EventPair<*>>?): RelevanceModelResponse {
    MockFilterModelService.getInstance().getMocked()?.let { return it }

    val filterModelService = kit.filterModelService

    // A service of another type, or an editor without a logs container, yields UNAVAILABLE.
    if (filterModelService is RelevanceModelServiceImpl && currentLogs != null) {
      val model = filterModelService.model
      return model.predict(currentLogs)
    }

    return RelevanceModelResponse.UNAVAILABLE
  }
}

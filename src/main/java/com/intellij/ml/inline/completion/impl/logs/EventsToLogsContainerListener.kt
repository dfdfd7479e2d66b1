/*
 * Listens to completion events and copies features of a session into the logs container that the
 * message carries. Four payload kinds map to typed feature pairs. Any other event, payload or
 * message without a container adds nothing.
 */
package com.intellij.ml.inline.completion.impl.logs

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.ml.inline.completion.impl.diagnostic.Analyzed
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.ModelInferred
import com.intellij.ml.inline.completion.impl.diagnostic.PipelineStartsWith
import com.intellij.ml.inline.completion.impl.diagnostic.ProposalForFilterModel
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage

/**
 * Puts the features of a completion session into the editor's logs container, where the relevance model reads them.
 */
internal class EventsToLogsContainerListener : MLCompletionEventListener {
  override fun onEvent(event: MLCompletionEvent) {
    // Only session messages carry a payload and a logs container. A message whose container is
    // null is dropped.
    if (event !is SessionMessage) return
    val container = event.logsContainer ?: return
    // PROPOSAL_LINES counts through lines(): "a\nb" gives 2, and "a\n" also gives 2 because of the
    // empty last line.
    val features: List<EventPair<*>> = when (val payload = event.payload) {
      is PipelineStartsWith -> listOf(FILE_LANGUAGE with payload.previewContext.language.id)
      is ModelInferred -> listOf(FULL_INFERENCE_TIME with payload.duration.inWholeMilliseconds)
      is Analyzed -> listOf(ANALYZE_TIME with payload.duration)
      is ProposalForFilterModel -> listOf(
        PROPOSAL_LENGTH with payload.proposal.suggestion.length,
        PROPOSAL_LINES with payload.proposal.suggestion.lines().size,
        PROPOSAL_SCORE with payload.proposal.score,
      )
      else -> emptyList()
    }
    // Each pair is added separately. A proposal payload therefore adds three entries, and every
    // other mapped payload adds one.
    features.forEach { container.add(it) }
  }

  /**
   * A minimal EventField that carries only a name and a value type, used to build the pairs.
   */
  private class Field<T>(override val name: String) : EventField<T>()

  private companion object {
    /**
     * These names are the keys under which the features appear in the container.
     */
    val FILE_LANGUAGE = Field<String>("file_language")
    val FULL_INFERENCE_TIME = Field<Long>("full_inference_time")
    val ANALYZE_TIME = Field<Long>("analyze_time")
    val PROPOSAL_LENGTH = Field<Int>("proposal_length")
    val PROPOSAL_LINES = Field<Int>("proposal_lines")
    val PROPOSAL_SCORE = Field<Double>("proposal_score")
  }
}

/*
 * Session payload recording one relevance-model check of an analyzed proposal: the model's
 * response, whether the proposal passed, how long the check took and the model state.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse
import kotlin.time.Duration
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public data class FilterModelMessage(
  val proposal: AnalyzedMLCompletionProposal,
  val response: RelevanceModelResponse,
  val pass: Boolean,
  val duration: Duration,
  val state: FilterModelState
) : SessionMessagePayload()

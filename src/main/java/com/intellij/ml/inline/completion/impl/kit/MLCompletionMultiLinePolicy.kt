package com.intellij.ml.inline.completion.impl.kit

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.inline.MLCompletionMultilineUtils
import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult
import com.intellij.ml.inline.completion.impl.inline.isShowRemainingMultilineEvent

/** How a language allows multi-line proposals. */
enum class MultilinePolicyType { DISABLED, SUITABLE, RELAXED_V2, ENFORCED }

/** What may follow the caret on its line for a completion to be asked for there. */
enum class MidLineInvocationPolicy { STRICT, RELAXED_V1, RELAXED_V2, ANY }

/**
 * Decides for one request whether a multi-line proposal may be shown.
 */
fun interface MLCompletionMultiLinePolicy {
  suspend fun check(): MultiLineApplicabilityResult
}

object MLCompletionMultiLinePolicies {
  fun toPolicy(type: MultilinePolicyType, request: MLCompletionRequest): MLCompletionMultiLinePolicy = when (type) {
    // DISABLED and ENFORCED give a fixed result whatever the request.
    MultilinePolicyType.DISABLED -> MLCompletionMultiLinePolicy { MultiLineApplicabilityResult.DISABLED_BY_LANGUAGE_KIT }
    MultilinePolicyType.SUITABLE -> MLCompletionMultiLinePolicy { MLCompletionMultilineUtils.isMultiLineSuitable(request) }
    MultilinePolicyType.RELAXED_V2 -> MLCompletionMultiLinePolicy { relaxed(request) }
    MultilinePolicyType.ENFORCED -> MLCompletionMultiLinePolicy { MultiLineApplicabilityResult.ENFORCED }
  }

  /** Like the suitable policy, but neither the text right of the caret nor the language supporter can refuse. */
  private fun relaxed(request: MLCompletionRequest): MultiLineApplicabilityResult {
    // Checks run in order. A direct call, showing the rest, or an inserted suggestion enables
    // multi-line before the lookup check, so an open lookup refuses only other events.
    val event = request.parameters.inlineRequest.event
    return when {
      event is InlineCompletionEvent.DirectCall -> MultiLineApplicabilityResult.ENABLED_DIRECT_CALL
      event.isShowRemainingMultilineEvent() -> MultiLineApplicabilityResult.ENABLED_SHOW_REST
      event is InlineCompletionEvent.SuggestionInserted -> MultiLineApplicabilityResult.ENABLED_AFTER_SUGGESTION_INSERTED
      LookupManager.getInstance(request.parameters.project).activeLookup != null -> MultiLineApplicabilityResult.DISABLED_BY_LOOKUP
      else -> MultiLineApplicabilityResult.ENABLED
    }
  }
}

/** A quote that opens a string literal, such as `"` or `"""`. */
data class Quote(val quote: String)

/** How a cloud proposal that arrives in chunks is shown: at once, first line first, or as it streams. */
enum class StreamingPolicy(val waitForRestDuration: kotlin.time.Duration) {
  /**
   * How long to wait for the remaining chunks: forever for SINGLE, not at all for
   * FIRST_LINE_THEN_REST, 300 ms for STREAMING_V1.
   */
  SINGLE(kotlin.time.Duration.INFINITE),
  FIRST_LINE_THEN_REST(kotlin.time.Duration.ZERO),
  STREAMING_V1(kotlin.time.Duration.parse("300ms")),
}

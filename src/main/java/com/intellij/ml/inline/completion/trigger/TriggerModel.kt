package com.intellij.ml.inline.completion.trigger

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.openapi.editor.Editor

/**
 * Decides from the event and the editor whether an automatic completion request is worth sending.
 */
interface TriggerModel {
  suspend fun run(event: InlineCompletionEvent, editor: Editor): Response

  sealed interface Response {
    /** The model answered; [skip] tells to drop the request. */
    data class Available(val score: Double, val threshold: Double) : Response {
      /**
       * A score equal to the threshold is kept; only a strictly lower score skips.
       */
      val skip: Boolean get() = score < threshold
    }

    /**
     * The model gave no score; each case says why.
     */
    sealed interface Unavailable : Response {
      /**
       * The error is null when no cause was caught.
       */
      class FailedToLoad(val error: Throwable? = null) : Unavailable
      object Loading : Unavailable
      object UnavailableFeatures : Unavailable
      object DirectCall : Unavailable
      object UnavailableLanguage : Unavailable
    }
  }
}

/**
 * DISABLED and MUTED have no Unavailable case of their own, and DirectCall has no reason here.
 */
enum class TriggerModelBypassReason { DISABLED, FAILED_TO_LOAD, LOADING, UNAVAILABLE_FEATURES, MUTED, UNAVAILABLE_LANGUAGE }

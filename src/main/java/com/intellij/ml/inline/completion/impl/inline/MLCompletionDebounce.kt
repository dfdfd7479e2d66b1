/*
 * Decides how long inline completion waits before calling the provider and before collecting
 * context. Subclasses supply the default delays under a read lock. The public methods return zero
 * for events that skip the wait, and they log the value they choose.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.TypingEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.annotations.RequiresReadLock
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

@ApiStatus.Internal
abstract class MLCompletionDebounce {
  @RequiresReadLock
  protected abstract fun getDefaultProviderDebounce(request: InlineCompletionRequest): Duration

  @RequiresReadLock
  protected abstract fun getContextCollectionDebounce(request: InlineCompletionRequest): Duration


  @RequiresReadLock
  fun providerDebounce(request: InlineCompletionRequest): Duration {
    // Direct calls, lookup changes and the two purpose-tagged manual calls skip the provider
    // delay.
    if (request.event.zeroDebounce()) {
      LOG.debug("Provider debounce: 0")
      return Duration.ZERO
    }
    val debounce = getDefaultProviderDebounce(request)
    LOG.debug("Provider debounce: $debounce")
    return debounce
  }

  @RequiresReadLock
  fun contextCollectionDebounce(request: InlineCompletionRequest): Duration {
    // Only direct calls skip the context collection delay; lookup changes and the tagged manual
    // calls still wait here.
    if (request.event is InlineCompletionEvent.DirectCall) {
      LOG.debug("Context collection debounce: 0")
      return Duration.ZERO
    }
    val debounce = getContextCollectionDebounce(request)
    LOG.debug("Context collection debounce: $debounce")
    return debounce
  }

  private fun InlineCompletionEvent.zeroDebounce(): Boolean {
    return this is InlineCompletionEvent.DirectCall ||
      this is InlineCompletionEvent.LookupChange ||
      this.isShowRemainingMultilineEvent() ||
      this.isRemDevLookupFirstLine()
  }

  private fun InlineCompletionEvent.isEnter(): Boolean {
    return this is InlineCompletionEvent.DocumentChange && this.typing is TypingEvent.NewLine
  }

  companion object {
    /**
     * Lives in the companion, so one logger is shared by all subclasses.
     */
    private val LOG = MLCompletionLogger(Logger.getInstance(Companion::class.java), MLCompletionLogger.FeatureType.Completion)
  }
}

/*
 * Runs collection in two phases: a resolving phase capped at MAX_RESOLVE_TIME and, if it times
 * out, a final queue pass with resolving switched off.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.openapi.util.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class InlineCompletionContextCollectorCollectAllClosure1x1(
  private val collector: InlineCompletionContextCollector,
) : suspend CoroutineScope.() -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // This flag is shared with the first phase, so the fallback pass skips the completion element
    // if it was already processed.
    val initialized = Ref.create(false)
    val result = withTimeoutOrNull(MAX_RESOLVE_TIME, InlineCompletionContextCollectorCollectAllClosure1x1x1(collector, initialized))
    // On timeout, stop resolving and process whatever is already queued
    if (result == null) {
      logger.info("Resolve timeout reached")
      collector.resolveAllowed = false
      collector.processQueue(initialized)
    }
  }
}

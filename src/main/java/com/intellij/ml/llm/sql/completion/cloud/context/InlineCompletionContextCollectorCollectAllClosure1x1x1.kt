/*
 * Runs the collector's queue processing as a suspending function value and reports an
 * index-not-ready failure as a null result instead of letting it propagate.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.util.Ref
import kotlinx.coroutines.CoroutineScope

internal class InlineCompletionContextCollectorCollectAllClosure1x1x1(
  private val collector: InlineCompletionContextCollector,
  private val initialized: Ref<Boolean>,
) : suspend (CoroutineScope) -> Unit? {
  override suspend fun invoke(scope: CoroutineScope): Unit? {
    try {
      collector.processQueue(initialized)
    }
    catch (e: IndexNotReadyException) {
      logger.info("Ignoring INRE", e)
      // Null tells the caller indexes were not ready, while Unit means processQueue returned
      // normally.
      return null
    }
    return Unit
  }
}

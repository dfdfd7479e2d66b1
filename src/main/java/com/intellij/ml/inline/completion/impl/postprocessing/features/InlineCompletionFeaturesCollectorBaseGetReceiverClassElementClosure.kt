package com.intellij.ml.inline.completion.impl.postprocessing.features

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.psi.PsiElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Attempts to get the receiver class PsiElement on which a method call is performed,
 * giving up after [resolveTimeout] ms.
 */
internal class InlineCompletionFeaturesCollectorBaseGetReceiverClassElementClosure(
  private val resolveTimeout: Long,
  private val collector: InlineCompletionFeaturesCollectorBase,
  private val element: PsiElement,
) : suspend (CoroutineScope) -> PsiElement? {
  /**
   * Null means the timeout expired or no receiver class was found.
   */
  override suspend fun invoke(scope: CoroutineScope): PsiElement? = withTimeoutOrNull(resolveTimeout) {
    // The blocking resolve runs under a progress indicator, so the timeout's cancellation can
    // interrupt it.
    coroutineToIndicator { collector.doGetReceiverClassElement(element) }
  } ?: scope.run {
    InlineCompletionFeaturesCollectorBase.LOG.debug { "Could not resolve receiver class in $resolveTimeout ms" }
    null
  }
}

/*
 * Counts, within a time limit, how many of the given imports resolve to a third-party library or
 * fail to resolve at all. Each import checks for cancellation first, then skips itself in dumb
 * mode, then has its target resolved through the collector. On timeout, no partial count is kept:
 * a debug message is logged and null is returned.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.features

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Counts the imports that point to third-party libraries, giving up after [resolveTimeout] ms.
 */
internal class InlineCompletionFeaturesCollectorBaseCountLibrariesClosure(
  private val resolveTimeout: Long,
  private val imports: Collection<PsiElement>,
  private val collector: InlineCompletionFeaturesCollectorBase,
  private val project: Project,
) : suspend (CoroutineScope) -> Int? {
  override suspend fun invoke(scope: CoroutineScope): Int? = withTimeoutOrNull(resolveTimeout) {
    imports.count { import ->
      checkCanceled()
      // While indexing is in dumb mode, the import is left out of the count, so the result can be
      // lower than the true number.
      if (DumbService.isDumb(import.project)) return@count false
      val target = collector.getImportTarget(import)
      // Imports whose target cannot be resolved are counted as library imports
      target == null || with(InlineCompletionFeaturesCollectorBase) { target.isFromThirdPartyLibrary(project) }
    }
  } ?: scope.run {
    InlineCompletionFeaturesCollectorBase.LOG.debug { "Could not find library imports in $resolveTimeout ms" }
    // Null stands for a timeout, which is different from a real count of zero.
    null
  }
}

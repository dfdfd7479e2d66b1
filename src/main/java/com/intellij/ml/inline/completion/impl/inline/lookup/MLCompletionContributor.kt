/*
 * In LookupItemWhenCollision mode, adds an ML completion element to the completion results right
 * before the first item from the remaining contributors arrives, provided some lookup item
 * provider exists. Independent mode contributes nothing here. The element is built with an empty
 * sorter from the current prefix, and its companion callback is run only after the element has
 * been passed to the result set.
 */
package com.intellij.ml.inline.completion.impl.inline.lookup

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionSorter
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import java.util.concurrent.atomic.AtomicBoolean

internal class MLCompletionContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    when (MLCompletionSettings.getInstance().uxMode()) {
      MLCompletionUxMode.LookupItemWhenCollision -> {
        (MLCompletionLookupItemProvider.any() ?: return)

        // If the remaining contributors produce no items, the block never runs and no ML element
        // is added.
        executeRightBeforeFirstItemAdded(parameters, result) {
          MLCompletionLookupElement.createCompletionResult(result.prefixMatcher.prefix, parameters.editor, parameters.originalFile.project, sorter = CompletionSorter.emptySorter())?.let { (completionResult, unForceMatch) ->
            result.passResult(completionResult)
            // Runs only after the ML element has been passed, and never when
            // createCompletionResult returns null.
            unForceMatch()
          }
        }
      }
      MLCompletionUxMode.Independent -> {
      }
    }
  }

  private fun executeRightBeforeFirstItemAdded(
    parameters: CompletionParameters,
    result: CompletionResultSet,
    block: () -> Unit
  ) {
    // getAndSet makes the block run at most once, even if the consumer is called from several
    // threads.
    val isAdded = AtomicBoolean(false)
    result.runRemainingContributors(parameters) {
      if (!isAdded.getAndSet(true)) {
        block()
      }
      // Every item from the remaining contributors is still forwarded; only the first one is
      // preceded by the block.
      result.passResult(it)
    }
  }
}

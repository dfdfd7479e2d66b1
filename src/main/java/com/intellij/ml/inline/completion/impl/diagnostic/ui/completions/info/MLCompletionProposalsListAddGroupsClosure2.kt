/*
 * Fills the proposals list with one row per group key, each followed by indented rows for the
 * group's other suggestions, in the map's iteration order.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ui.SimpleColoredComponent
import kotlinx.coroutines.CoroutineScope

internal class MLCompletionProposalsListAddGroupsClosure2(
  private val groups: Map<RawMLCompletionProposal, List<RawMLCompletionProposal>>,
  private val list: MLCompletionProposalsList
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    for ((key, values) in groups) {
      list.itemsPanel.add(SimpleColoredComponent().apply {
        append(key.suggestion)
      })
      // Entries whose text equals the key's text are dropped, so for key foo with values foo and
      // fooBar, only fooBar is indented below it.
      val otherSuggestions = values.filter { it.suggestion != key.suggestion }
      otherSuggestions.forEach { proposal ->
        list.itemsPanel.add(SimpleColoredComponent().apply {
          append("    ${proposal.suggestion}", MLCompletionProposalsList.detailsTextAttributes)
        })
      }
    }
  }
}

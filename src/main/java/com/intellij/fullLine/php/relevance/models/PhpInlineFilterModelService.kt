/*
 * Chooses the PHP filter model provider from the given state, once, when the service is
 * constructed.
 */
package com.intellij.fullLine.php.relevance.models

import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState

class PhpInlineFilterModelService(filterModelState: FilterModelState):
  FilterModelService() {

  override val modelProvider: PhpRelevanceModelProvider =
    when (filterModelState) {
      FilterModelState.UseVersion2 -> PhpInlineFilterModelProviderV2()
      // Silent shares the default provider; only UseVersion2 selects the V2 provider.
      FilterModelState.UseDefault, FilterModelState.Silent -> PhpInlineFilterModelProvider()
    }
}

/*
 * Chooses the HTML relevance model provider for inline completion filtering from the given state;
 * the default and silent states share the first provider.
 */
package com.intellij.fullLine.html.relevance.models

import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState

class HtmlInlineFilterModelService(filterModelState: FilterModelState) : FilterModelService() {
  /**
   * This when has no else branch, so a new FilterModelState value stops compilation until it is
   * mapped here.
   */
  override val modelProvider: HtmlRelevanceModelProvider = when (filterModelState) {
    FilterModelState.UseDefault, FilterModelState.Silent -> HtmlInlineFilterModelProvider()
    FilterModelState.UseVersion2 -> HtmlInlineFilterModelProviderV2()
  }
}

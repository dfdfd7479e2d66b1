/*
 * Picks the Terraform relevance model provider from the filter model state when the service is
 * created.
 */
package com.intellij.fullLine.terraform.relevance.models

import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState

class TfInlineFilterModelService(filterModelState: FilterModelState) : FilterModelService() {

  /**
   * UseVersion2 selects the v2 provider, and both other states share the first-version provider.
   */
  override val modelProvider: TfRelevanceModelProvider = when (filterModelState) {
    FilterModelState.UseVersion2 -> TfInlineFilterModelProviderV2()
    FilterModelState.UseDefault, FilterModelState.Silent -> TfInlineFilterModelProvider()
  }
}

package com.intellij.fullLine.rust

import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.MLCompletionRelevanceModelProvider
import org.rust.lang.RsLanguage

/**
 * Picks the Rust filter model once, at construction: only UseVersion2 selects the second one.
 */
class RsInlineFilterModelService(filterModelState: FilterModelState) : FilterModelService() {
  /**
   * This is chosen once, at construction. With no else branch, a new FilterModelState value must
   * be mapped here before this compiles.
   */
  override val modelProvider: RsRelevanceModelProvider = when (filterModelState) {
    FilterModelState.UseVersion2 -> RsRelevanceModelProvider("rust_inline_filter_model_features_v2", "rust_inline_filter_model_v2")
    // UseDefault and Silent load the same, first model.
    FilterModelState.UseDefault, FilterModelState.Silent -> RsRelevanceModelProvider("rust_inline_filter_model_features", "rust_inline_filter_model")
  }
}

/**
 * A Rust filter model, loaded from the jar's resource directory [modelDirectory].
 */
class RsRelevanceModelProvider(resourceDirectory: String, modelDirectory: String) :
  MLCompletionRelevanceModelProvider(RsLanguage.displayName, resourceDirectory, modelDirectory)

package com.intellij.fullLine.rider.csharp.relevance.models

import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.MLCompletionRelevanceModelProvider
import com.jetbrains.rider.languages.fileTypes.csharp.CSharpLanguage

/**
 * Picks the C# filter model once, at construction: only UseVersion2 selects the second one.
 */
class CSharpInlineFilterModelService(filterModelState: FilterModelState) : FilterModelService() {
  /**
   * This is chosen once, at construction. With no else branch, a new FilterModelState value must
   * be mapped here before this compiles.
   */
  override val modelProvider: CSharpRelevanceModelProvider = when (filterModelState) {
    FilterModelState.UseVersion2 -> CSharpRelevanceModelProvider("csharp_inline_filter_model_features_v2", "csharp_inline_filter_model_v2")
    // UseDefault and Silent load the same, first model.
    FilterModelState.UseDefault, FilterModelState.Silent -> CSharpRelevanceModelProvider("csharp_inline_filter_model_features", "csharp_inline_filter_model")
  }
}

/**
 * A C# filter model, loaded from the jar's resource directory [modelDirectory].
 */
class CSharpRelevanceModelProvider(resourceDirectory: String, modelDirectory: String) :
  MLCompletionRelevanceModelProvider(CSharpLanguage.displayName, resourceDirectory, modelDirectory)

package com.intellij.fullLine.go.relevance.models

import com.goide.GoLanguage
import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.MLCompletionRelevanceModelProvider

/**
 * Picks the Go filter model once, at construction: only UseVersion2 selects the second one.
 */
class GoInlineFilterModelService(filterModelState: FilterModelState) : FilterModelService() {
  /**
   * This is chosen once, so a new state needs a new service. With no else branch, a new
   * FilterModelState value must be mapped here before this compiles.
   */
  override val modelProvider: GoRelevanceModelProvider = when (filterModelState) {
    FilterModelState.UseVersion2 -> GoInlineFilterModelProviderV2()
    // UseDefault and Silent load the same, first model.
    FilterModelState.UseDefault, FilterModelState.Silent -> GoInlineFilterModelProvider()
  }
}

/**
 * A Go filter model, loaded from the jar's resource directory [modelDirectory].
 */
open class GoRelevanceModelProvider(resourceDirectory: String, modelDirectory: String) :
  MLCompletionRelevanceModelProvider(GoLanguage.INSTANCE.displayName, resourceDirectory, modelDirectory)

/**
 * The arguments are the features resource directory, then the model directory, in constructor
 * order.
 */
internal class GoInlineFilterModelProvider : GoRelevanceModelProvider("go_inline_filter_model_features", "go_inline_filter_model")

/**
 * Same as the first model except for the _v2 directory names.
 */
internal class GoInlineFilterModelProviderV2 : GoRelevanceModelProvider("go_inline_filter_model_features_v2", "go_inline_filter_model_v2")

/*
 * Defines the HTML filter model providers, each fixing a pair of jar resource directories
 * (features and model) that go with the HTML display name to MLCompletionRelevanceModelProvider.
 */
package com.intellij.fullLine.html.relevance.models

import com.intellij.lang.html.HTMLLanguage
import com.intellij.ml.inline.completion.impl.relevance.MLCompletionRelevanceModelProvider

/**
 * An HTML filter model, loaded from the jar's resource directory [modelDirectory].
 */
open class HtmlRelevanceModelProvider(resourceDirectory: String, modelDirectory: String) :
  MLCompletionRelevanceModelProvider(HTMLLanguage.INSTANCE.displayName, resourceDirectory, modelDirectory)

internal class HtmlInlineFilterModelProvider : HtmlRelevanceModelProvider("html_inline_filter_model_features", "html_inline_filter_model")

/**
 * The second model: the same layout, in the directories with the _v2 suffix.
 */
internal class HtmlInlineFilterModelProviderV2 : HtmlRelevanceModelProvider("html_inline_filter_model_features_v2", "html_inline_filter_model_v2")

/*
 * Defines the PHP filter model providers, each fixing a pair of jar resource directories (features
 * and model) that go with the PHP display name to MLCompletionRelevanceModelProvider.
 */
package com.intellij.fullLine.php.relevance.models

import com.intellij.ml.inline.completion.impl.relevance.MLCompletionRelevanceModelProvider
import com.jetbrains.php.lang.PhpLanguage

/**
 * A PHP filter model, loaded from the jar's resource directory [modelDirectory].
 */
open class PhpRelevanceModelProvider(resourceDirectory: String, modelDirectory: String) :
  MLCompletionRelevanceModelProvider(PhpLanguage.INSTANCE.displayName, resourceDirectory, modelDirectory)

internal class PhpInlineFilterModelProvider : PhpRelevanceModelProvider("php_inline_filter_model_features", "php_inline_filter_model")

/**
 * The second model: the same layout, in the directories with the _v2 suffix.
 */
internal class PhpInlineFilterModelProviderV2 : PhpRelevanceModelProvider("php_inline_filter_model_features_v2", "php_inline_filter_model_v2")

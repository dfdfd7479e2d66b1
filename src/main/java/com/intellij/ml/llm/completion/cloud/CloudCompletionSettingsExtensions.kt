package com.intellij.ml.llm.completion.cloud

import com.intellij.ml.llm.completion.impl.CloudCompletionSettingsImpl

/** The extensions the user excluded from universal completion in the settings. */
val CloudCompletionSettingsImpl.ignoredExtensionsFilter: IgnoredExtensionsFilter
  get() = IgnoredExtensionsFilter(ignoredCompletionExtensions.orEmpty())

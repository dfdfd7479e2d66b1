/*
 * Plugs cloud-specific lookups into the shared suggestion update manager. That manager is
 * constructed with a provider id and calls these two overrides to get a language kit and a
 * per-project cache.
 */
package com.intellij.ml.llm.completion.cloud.inline

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.inline.MLCompletionSuggestionUpdateManager
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.execution.CloudCompletionCache
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.openapi.project.Project

/**
 * Ties the shared suggestion update logic to the cloud language kits and cache.
 */
class CloudSuggestionUpdateManager internal constructor(providerId: String)
  : MLCompletionSuggestionUpdateManager(providerId) {

  /**
   * Delegates to the cloud kit registry; the result may be null, as the declared return type
   * allows.
   */
  override fun getLanguageKit(language: Language): MLCompletionLanguageKit? {
    return CloudCompletionLanguageKit.get(language)
  }

  /**
   * Uses the same per-project cloud cache accessor as the lookup item provider.
   */
  override fun getCacheService(project: Project): MLInlineCompletionCache {
    return CloudCompletionCache.getInstance(project)
  }
}

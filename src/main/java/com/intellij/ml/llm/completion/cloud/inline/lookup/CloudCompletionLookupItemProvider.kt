package com.intellij.ml.llm.completion.cloud.inline.lookup

import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCacheController
import com.intellij.ml.inline.completion.impl.inline.lookup.MLCompletionLookupItemProvider
import com.intellij.ml.llm.completion.cloud.execution.CloudCompletionCache
import com.intellij.ml.llm.completion.cloud.inline.CloudInlineCompletionProvider
import com.intellij.ml.llm.completion.impl.CloudCompletionUtilsImpl
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import javax.swing.Icon

@Suppress("UnstableApiUsage")
private class CloudCompletionLookupItemProvider : MLCompletionLookupItemProvider(), MLInlineCompletionCacheController {
  override val icon: Icon
    get() = try {
      CloudCompletionUtilsImpl.getPluginLogo16Colored()
    }
    catch (e: Throwable) {
      // If the plugin logo cannot be loaded, the animated default icon is used instead, so the
      // lookup item still has an icon.
      AnimatedIcon.Default()
    }

  /**
   * Only suggestions from the cloud inline provider get lookup items from this class.
   */
  override fun isApplicableInlineProvider(provider: InlineCompletionProvider) = provider is CloudInlineCompletionProvider

  /**
   * Reads the same per-project cloud cache as the suggestion update manager; as the cloud cache's controller it gives
   * that cache to the diagnostics window and the cache resets.
   */
  override fun getCacheService(project: Project): MLInlineCompletionCache = CloudCompletionCache.getInstance(project)
}

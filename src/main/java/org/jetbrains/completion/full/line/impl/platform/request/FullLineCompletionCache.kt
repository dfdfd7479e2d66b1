package org.jetbrains.completion.full.line.impl.platform.request

import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCacheController
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The full line proposals of one project: a request at a place where an earlier answer still fits is answered from
 * here without asking the model again.
 */
@Service(Service.Level.PROJECT)
class FullLineCompletionCache : MLInlineCompletionCache() {
  /**
   * Nothing is released here when the project closes.
   */
  override fun dispose() {}

  companion object {
    /**
     * One cache per project, so one project's proposals never answer a request in another.
     */
    fun getInstance(project: Project): FullLineCompletionCache = project.service()
  }
}

/** The full line cache's controller: gives each project's cache to the diagnostics window and the cache resets. */
internal class FullLineCompletionCacheController : MLInlineCompletionCacheController {
  /**
   * The same instance that the executor reads from and writes to.
   */
  override fun getCacheService(project: Project): MLInlineCompletionCache = FullLineCompletionCache.getInstance(project)
}

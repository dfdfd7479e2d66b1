/*
 * Collects the per-project MLInlineCompletionCache services supplied through an extension point.
 * It lets callers clear or read those services across one project or all open projects. The
 * companion's dispatcher is the single channel those caches use to announce changes to Listener
 * instances.
 */
package com.intellij.ml.inline.completion.impl.cache

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.EventDispatcher
import java.util.EventListener
import org.jetbrains.annotations.ApiStatus

/**
 * Provides cache services and controls their invalidation
 */
@ApiStatus.Internal
interface MLInlineCompletionCacheController {
  companion object {
    private val EP_NAME = ExtensionPointName<MLInlineCompletionCacheController>("com.intellij.ml.inline.completion.cacheController")
    /**
     * Created once in the companion, so every cache instance fires onChange through this one
     * dispatcher, whatever its project.
     */
    internal val dispatcher: EventDispatcher<Listener> = EventDispatcher.create(Listener::class.java)

    /**
     * Invalidates the cache service of each registered extension for this project, then calls
     * InlineEditsCacheController for the same project.
     */
    fun invalidateCaches(project: Project) {
      EP_NAME.extensionList.forEach {
        it.getCacheService(project).invalidate()
      }
      InlineEditsCacheController.invalidateCaches(project)
    }

    /**
     * Runs invalidateCaches for each project that is open at the time of the call.
     */
    fun invalidateAllCaches() {
      ProjectManager.getInstance().openProjects.forEach {
        invalidateCaches(it)
      }
    }

    private fun getRawCacheItems(project: Project): List<Pair<LightweightCacheKey, RawMLCompletionProposal>> {
      return EP_NAME.extensionList.flatMap {
        it.getCacheService(project).rawCacheItems
      }
    }

    private fun getAnalyzedCacheItems(project: Project): List<Pair<LightweightCacheKey, AnalyzedMLCompletionProposal>> {
      return EP_NAME.extensionList.flatMap {
        it.getCacheService(project).analyzedCacheItems
      }
    }

    /**
     * Concatenates, per open project, the items of each extension's cache service into one flat
     * list.
     */
    fun getAllRawCacheItems(): List<Pair<LightweightCacheKey, RawMLCompletionProposal>> {
      return ProjectManager.getInstance().openProjects.flatMap {
        getRawCacheItems(it)
      }
    }

    fun getAllAnalyzedCacheItems(): List<Pair<LightweightCacheKey, AnalyzedMLCompletionProposal>> {
      return ProjectManager.getInstance().openProjects.flatMap {
        getAnalyzedCacheItems(it)
      }
    }

    /**
     * Receives a bare change signal that carries no detail of what changed.
     */
    internal interface Listener : EventListener {
      fun onChange()
    }
  }

  /**
   * Returns the cache for the given project. The companion calls this anew on every invalidation
   * or listing and keeps no reference to the result.
   */
  fun getCacheService(project: Project): MLInlineCompletionCache
}

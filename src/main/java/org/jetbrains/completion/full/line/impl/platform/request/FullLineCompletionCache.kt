package org.jetbrains.completion.full.line.impl.platform.request

import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The full line proposals of one project: a request at a place where an earlier answer still fits is answered from
 * here without asking the model again.
 */
@Service(Service.Level.PROJECT)
class FullLineCompletionCache : MLInlineCompletionCache() {
  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): FullLineCompletionCache = project.service()
  }
}

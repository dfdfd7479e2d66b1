package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The cloud proposals of one project: a request at a place where an earlier answer still fits is answered
 * from here without asking the LLM service again.
 */
@Service(Service.Level.PROJECT)
class CloudCompletionCache : MLInlineCompletionCache() {
  /**
   * Nothing of its own to release.
   */
  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): CloudCompletionCache = project.service()
  }
}

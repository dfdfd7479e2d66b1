/*
 * Provides one ModificationTracker per project, obtained through getInstance, whose count can be
 * read to decide when cached completion data is stale.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker

@Service(Service.Level.PROJECT)
class InlineCompletionOpportunisticCache {

  companion object {
    fun getInstance(project: Project): InlineCompletionOpportunisticCache = project.service()
  }

  /**
   * This is exposed only as the read-only interface.
   */
  val tracker: ModificationTracker = SimpleModificationTracker()
}

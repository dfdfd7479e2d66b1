// Stand-in for the IDE's find tool window: the contents added to it, the last one selected.
package com.intellij.usageView

import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content
import java.util.concurrent.ConcurrentHashMap

class UsageViewContentManager private constructor() {
  val contents: MutableList<Content> = mutableListOf()
  val selectedContent: Content? get() = contents.lastOrNull()

  fun addContent(content: Content) { contents += content }

  companion object {
    private val managers = ConcurrentHashMap<Project, UsageViewContentManager>()
    @JvmStatic fun getInstance(project: Project): UsageViewContentManager = managers.getOrPut(project) { UsageViewContentManager() }
  }
}

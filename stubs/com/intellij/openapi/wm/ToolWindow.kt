// Stand-in for the IDE's tool windows: a tool window holds tabs (contents) made by its registered factory.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content

class ContentManager {
  private val list = mutableListOf<Content>()
  var selectedContent: Content? = null
    private set

  val contents: Array<Content> get() = list.toTypedArray()

  fun addContent(content: Content) { list += content; if (selectedContent == null) selectedContent = content }
  fun removeContent(content: Content, dispose: Boolean): Boolean = list.remove(content).also { if (selectedContent == content) selectedContent = list.firstOrNull() }
  fun removeAllContents(dispose: Boolean) { list.clear(); selectedContent = null }
  fun setSelectedContent(content: Content) { selectedContent = content }
}

class ToolWindow(val id: String, val project: Project) {
  val disposable: Disposable = Disposer.newDisposable("ToolWindow $id")
  val contentManager: ContentManager = ContentManager()
  var isToHideOnEmptyContent: Boolean = true
    private set

  fun setToHideOnEmptyContent(hide: Boolean) { isToHideOnEmptyContent = hide }
}

interface ToolWindowFactory {
  fun init(toolWindow: ToolWindow) {}
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
  suspend fun isApplicableAsync(project: Project): Boolean = true
  fun shouldBeAvailable(project: Project): Boolean = true
}

// Stand-in for the IDE's tool window contents.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

class Content(val component: JComponent, var displayName: String, val isLockable: Boolean) : Disposable {
  var isCloseable: Boolean = true

  override fun dispose() {}
}

/** Told when a content is added to or removed from a tool window. */
interface ContentManagerListener {
  fun contentAdded(event: ContentManagerEvent) {}
  fun contentRemoved(event: ContentManagerEvent) {}
}

class ContentManagerEvent(val content: Content)

class ContentFactory private constructor() {
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content = Content(component, displayName ?: "", isLockable)

  companion object {
    private val instance = ContentFactory()
    @JvmStatic fun getInstance(): ContentFactory = instance
  }
}

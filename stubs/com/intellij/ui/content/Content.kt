// Stand-in for the IDE's tool window contents.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String, val isLockable: Boolean) {
  var isCloseable: Boolean = true
}

class ContentFactory private constructor() {
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content = Content(component, displayName ?: "", isLockable)

  companion object {
    private val instance = ContentFactory()
    @JvmStatic fun getInstance(): ContentFactory = instance
  }
}

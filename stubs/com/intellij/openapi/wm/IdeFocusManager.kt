// Stand-in for the IDE's focus manager: asks Swing to focus the component.
package com.intellij.openapi.wm

import java.awt.Component

class IdeFocusManager private constructor() {
  /**
   * The forced flag is ignored here.
   */
  fun requestFocus(component: Component, forced: Boolean) {
    component.requestFocusInWindow()
  }

  companion object {
    private val instance = IdeFocusManager()
    @JvmStatic fun getGlobalInstance(): IdeFocusManager = instance
  }
}

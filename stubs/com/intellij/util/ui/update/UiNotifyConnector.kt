// Stand-in for the IDE's "when first shown" hook: the work runs when the component first shows on screen (at once if it shows).
package com.intellij.util.ui.update

import java.awt.Component
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener

object UiNotifyConnector {
  @JvmStatic fun doWhenFirstShown(component: Component, runnable: Runnable) {
    if (component.isShowing) return runnable.run()
    component.addHierarchyListener(object : HierarchyListener {
      override fun hierarchyChanged(e: HierarchyEvent) {
        if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L && component.isShowing) {
          component.removeHierarchyListener(this)
          runnable.run()
        }
      }
    })
  }
}

// Stand-in for the IDE's "when first shown" hook: the work runs when the component first shows on screen (at once if it shows).
package com.intellij.util.ui.update

import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import javax.swing.SwingUtilities

object UiNotifyConnector {
  /** Without a screen nothing shows: the work waits until the host shows the component in its place ([shownWithoutScreen]). */
  private val waiting = java.util.WeakHashMap<Component, MutableList<Runnable>>()

  @JvmStatic fun doWhenFirstShown(component: Component, runnable: Runnable) {
    if (component.isShowing) return runnable.run()
    if (GraphicsEnvironment.isHeadless()) {
      synchronized(waiting) { waiting.getOrPut(component) { mutableListOf() } += runnable }
      return
    }
    component.addHierarchyListener(object : HierarchyListener {
      override fun hierarchyChanged(e: HierarchyEvent) {
        if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L && component.isShowing) {
          component.removeHierarchyListener(this)
          runnable.run()
        }
      }
    })
  }

  /** Without a screen, the host shows [root] (an editor in its tab): the work waiting for it or a component in it runs. */
  fun shownWithoutScreen(root: Component) {
    val work = synchronized(waiting) {
      waiting.keys.filter { it === root || SwingUtilities.isDescendingFrom(it, root) }.flatMap { waiting.remove(it).orEmpty() }
    }
    work.forEach { it.run() }
  }
}

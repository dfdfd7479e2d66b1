// Stand-in for the IDE's extended tool window API and the tool window manager's listener topic.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ContentManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.util.messages.Topic

interface ToolWindowEx {
  val id: String
  val project: Project
  val disposable: Disposable
  val contentManager: ContentManager
  fun setStripeTitle(title: String)
  fun activate(runnable: Runnable?)
}

interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow) {}

  companion object {
    @JvmField val TOPIC: Topic<ToolWindowManagerListener> = Topic.create("tool window events", ToolWindowManagerListener::class.java)
  }
}

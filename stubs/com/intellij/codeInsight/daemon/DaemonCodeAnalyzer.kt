// Stand-in for the IDE's highlighting daemon: nothing is highlighted in the background here, so a restart only counts.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project

class DaemonCodeAnalyzer private constructor() {
  var restarts: Int = 0
    private set

  fun restart() { restarts++ }

  /** Highlighting passes finished for these editors. */
  interface DaemonListener {
    fun daemonFinished(fileEditors: Collection<com.intellij.openapi.fileEditor.FileEditor>) {}
  }

  companion object {
    @JvmField
    val DAEMON_EVENT_TOPIC: com.intellij.util.messages.Topic<DaemonListener> =
      com.intellij.util.messages.Topic("daemon events", DaemonListener::class.java)

    private val instances = java.util.concurrent.ConcurrentHashMap<Project, DaemonCodeAnalyzer>()
    @JvmStatic fun getInstance(project: Project): DaemonCodeAnalyzer = instances.getOrPut(project) { DaemonCodeAnalyzer() }
  }
}

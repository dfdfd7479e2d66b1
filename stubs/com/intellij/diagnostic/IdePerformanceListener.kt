// Stand-in for the IDE's performance listener topic: UI freezes starting and ending (none are detected here).
package com.intellij.diagnostic

import com.intellij.util.messages.Topic
import java.nio.file.Path

interface IdePerformanceListener {
  fun uiFreezeStarted(reportDir: Path) {}
  fun uiFreezeFinished(durationMs: Long, reportDir: Path?) {}

  companion object {
    @JvmField val TOPIC: Topic<IdePerformanceListener> = Topic.create("performance listeners", IdePerformanceListener::class.java)
  }
}

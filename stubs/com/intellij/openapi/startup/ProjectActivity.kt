// Stand-in for the IDE's startup activities, run by the host after a project opens.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}

interface StartupActivity {
  fun runActivity(project: Project)

  interface DumbAware : StartupActivity, com.intellij.openapi.project.DumbAware
  interface Background : StartupActivity
}

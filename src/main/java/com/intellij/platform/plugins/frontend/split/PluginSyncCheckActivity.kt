/*
 * On project startup, launches a plugin sync check for that project, and does nothing when plugin
 * sync is disabled.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class PluginSyncCheckActivity : ProjectActivity {

  override suspend fun execute(project: Project) {
    if (!PluginSyncManager.isPluginSyncEnabled()) return
    PluginSyncManager.getInstance().launchCheck(project)
  }
}

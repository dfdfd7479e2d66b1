// Stand-in for the IDE's Plugins settings page: nothing to open here, so it says what it would show.
package com.intellij.ide.plugins

import com.intellij.openapi.project.Project

object PluginManagerConfigurable {
  @JvmStatic fun showPluginConfigurable(project: Project?, plugins: Collection<Any>) = println("[settings] Plugins (${plugins.size} selected) for $project")
}

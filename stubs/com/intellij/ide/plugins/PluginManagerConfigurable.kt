// Stand-in for the IDE's Plugins settings page: nothing to open here, so it says what it would show.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

class PluginManagerConfigurable : Configurable {
  /** The search of the Installed tab that the page was opened with. */
  var installedTabQuery: String? = null
    private set

  fun openInstalledTab(query: String) {
    installedTabQuery = query
  }

  override fun getDisplayName(): String = "Plugins"
  override fun createComponent(): javax.swing.JComponent = javax.swing.JPanel().apply {
    add(javax.swing.JLabel("Installed: ${PluginManagerCore.plugins.joinToString { it.name + if (it.isEnabled) "" else " (disabled)" }}"))
  }
  override fun isModified(): Boolean = false
  override fun apply() {}

  companion object {
    @JvmStatic fun showPluginConfigurable(project: Project?, plugins: Collection<Any>) = println("[settings] Plugins (${plugins.size} selected) for $project")
  }
}

/*
 * Opens the Jupyter servers settings dialog for a project. open preselects a given configuration
 * once the dialog is shown, and returns the last selected configuration id.
 * openAndAddNewConfigured opens the same dialog and starts creating a new configuration.
 */
package com.intellij.jupyter.py.connections

import com.intellij.jupyter.py.connections.configurable.JupyterServersConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

object JupyterConnectionSettings {
  fun open(project: Project, configId: String? = null): String? {
    val jupyterSettingsConfigurable = JupyterServersConfigurable(project)
    val isEdit = ShowSettingsUtil.getInstance().editConfigurable(
      project,
      jupyterSettingsConfigurable,
      Runnable { jupyterSettingsConfigurable.selectConfig(configId) })

    // editConfigurable reports whether the dialog was confirmed; when it was not, no id is
    // returned.
    if (!isEdit) {
      return null
    }

    return (jupyterSettingsConfigurable.lastSelectedConfigId)
  }

  fun openAndAddNewConfigured(project: Project) {
    val jupyterSettingsConfigurable = JupyterServersConfigurable(project)
    ShowSettingsUtil.getInstance().editConfigurable(
      project,
      jupyterSettingsConfigurable,
      jupyterSettingsConfigurable::createNewConfigured
    )
  }
}

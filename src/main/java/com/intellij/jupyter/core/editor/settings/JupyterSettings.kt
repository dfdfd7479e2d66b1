package com.intellij.jupyter.core.editor.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The Jupyter settings of the IDE. */
@Service(Service.Level.APP)
class JupyterSettings {
  /** Tell the user when a long cell run ends. */
  var notifyCellExecution: Boolean = true

  /** How long (seconds) a run must take to be told about. */
  var cellNotificationTimeSec: Long = 30

  /** Whether code cells show in the notebook's structure view, and which ones. */
  var showPythonCellsInStructure: Boolean = true
  var showPythonCellsInStructureMode: JupyterStructureShowPythonCellsMode = JupyterStructureShowPythonCellsMode.STARTS_WITH_COMMENT

  companion object {
    fun getInstance(): JupyterSettings = service()
  }
}

/** Which code cells the structure view lists: all, or those whose first line is a "# " comment. */
enum class JupyterStructureShowPythonCellsMode { ALL, STARTS_WITH_COMMENT }

interface JupyterSettingsChangeListener {
  fun settingsChanged(before: JupyterSettings, after: JupyterSettings)
}

@JvmField
val JUPYTER_SETTINGS_TOPIC: com.intellij.util.messages.Topic<JupyterSettingsChangeListener> =
  com.intellij.util.messages.Topic.create("Jupyter settings", JupyterSettingsChangeListener::class.java)

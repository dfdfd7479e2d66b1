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

  companion object {
    fun getInstance(): JupyterSettings = service()
  }
}

interface JupyterSettingsChangeListener {
  fun settingsChanged(before: JupyterSettings, after: JupyterSettings)
}

@JvmField
val JUPYTER_SETTINGS_TOPIC: com.intellij.util.messages.Topic<JupyterSettingsChangeListener> =
  com.intellij.util.messages.Topic.create("Jupyter settings", JupyterSettingsChangeListener::class.java)

/*
 * Adapts single settings fields to the UI DSL's MutableProperty so rows of the general Jupyter
 * settings page can bind Boolean and Int controls. Each class holds a settings object and reads or
 * writes exactly one of its properties, with no conversion or validation. The bound row fills its
 * control through get and stores the control's value through set, which writes straight into the
 * settings object. Nine of the ten classes wrap JupyterSettings and one wraps NotebookSettings.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.notebooks.visualization.settings.NotebookSettings
import com.intellij.ui.dsl.builder.MutableProperty

// The settings that the rows of the general Jupyter settings page bind, one property each.

class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x1x2(private val settings: JupyterSettings) : MutableProperty<Boolean> {
  /**
   * Reads the live value each time, so the control shows whatever the settings hold when the row
   * resets.
   */
  override fun get(): Boolean = settings.showAddCellPopup
  override fun set(value: Boolean) {
    settings.showAddCellPopup = value
  }
}

class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x2x1(private val settings: JupyterSettings) : MutableProperty<Boolean> {
  override fun get(): Boolean = settings.showRunConfigurationActions
  override fun set(value: Boolean) {
    settings.showRunConfigurationActions = value
  }
}

class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x3x1(private val settings: JupyterSettings) : MutableProperty<Boolean> {
  override fun get(): Boolean = settings.invertImageOutputs
  override fun set(value: Boolean) {
    settings.invertImageOutputs = value
  }
}

/**
 * The only binding that targets NotebookSettings rather than JupyterSettings, so this limit,
 * counted in editor lines, is stored with the notebook settings.
 */
class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x4x1(private val settings: NotebookSettings) : MutableProperty<Int> {
  override fun get(): Int = settings.outputMaxHeightInEditorLines
  override fun set(value: Int) {
    settings.outputMaxHeightInEditorLines = value
  }
}

class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x5x1(private val settings: JupyterSettings) : MutableProperty<Boolean> {
  override fun get(): Boolean = settings.showPythonCellsInStructure
  override fun set(value: Boolean) {
    settings.showPythonCellsInStructure = value
  }
}

/**
 * A percentage stored as given; nothing here bounds it, so any range must come from the bound
 * control.
 */
class JupyterGeneralSettingsConfigurableCreatePanelClosure1x2x1x1(private val settings: JupyterSettings) : MutableProperty<Int> {
  override fun get(): Int = settings.markdownScalePercentage
  override fun set(value: Int) {
    settings.markdownScalePercentage = value
  }
}

class JupyterGeneralSettingsConfigurableCreatePanelClosure1x2x2x1(private val settings: JupyterSettings) : MutableProperty<Boolean> {
  override fun get(): Boolean = settings.autoRunMarkdown
  override fun set(value: Boolean) {
    settings.autoRunMarkdown = value
  }
}

class JupyterGeneralSettingsConfigurableCreatePanelClosure1x3x1x1(private val settings: JupyterSettings) : MutableProperty<Boolean> {
  override fun get(): Boolean = settings.autoDisplayVariablesToolWindow
  override fun set(value: Boolean) {
    settings.autoDisplayVariablesToolWindow = value
  }
}

/**
 * Like every class here, set replaces the stored flag at once, with no check against the current
 * value.
 */
class JupyterGeneralSettingsConfigurableCreatePanelClosure1x4x2x2(private val settings: JupyterSettings) : MutableProperty<Boolean> {
  override fun get(): Boolean = settings.showTimestampOnExecution
  override fun set(value: Boolean) {
    settings.showTimestampOnExecution = value
  }
}

/**
 * The last row binds the remote variable view flag, in the same one-field manner as the others.
 */
class JupyterGeneralSettingsConfigurableCreatePanelClosure1x5x1x1(private val settings: JupyterSettings) : MutableProperty<Boolean> {
  override fun get(): Boolean = settings.remoteJupyterVariableView
  override fun set(value: Boolean) {
    settings.remoteJupyterVariableView = value
  }
}

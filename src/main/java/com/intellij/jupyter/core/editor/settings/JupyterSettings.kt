package com.intellij.jupyter.core.editor.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The Jupyter settings of the IDE. */
@Service(Service.Level.APP)
data class JupyterSettings(
  /** Tell the user when a long cell run ends. */
  var notifyCellExecution: Boolean = true,
  /** How long (seconds) a run must take to be told about. */
  var cellNotificationTimeSec: Long = 30,
  /** Whether code cells show in the notebook's structure view, and which ones. */
  var showPythonCellsInStructure: Boolean = true,
  var showPythonCellsInStructureMode: JupyterStructureShowPythonCellsMode = JupyterStructureShowPythonCellsMode.STARTS_WITH_COMMENT,
  /** Offer the cell types in a popup when a cell is added. */
  var showAddCellPopup: Boolean = true,
  /** Show the run configuration actions in the notebook toolbar. */
  var showRunConfigurationActions: Boolean = false,
  /** Invert image outputs under a dark theme. */
  var invertImageOutputs: Boolean = true,
  /** Size of rendered markdown, in percent of the editor font. */
  var markdownScalePercentage: Int = 100,
  /** Render a markdown cell when the caret leaves it. */
  var autoRunMarkdown: Boolean = true,
  /** Open the variables tool window when a notebook runs. */
  var autoDisplayVariablesToolWindow: Boolean = true,
  /** Show variable values in the editor, on the current line or all over the notebook. */
  var showInlineValues: Boolean = true,
  var showInlineValuesMode: JupyterShowInlineValuesSettingMode = JupyterShowInlineValuesSettingMode.CURRENT_LINE,
  /** Show when a cell ran, and how its run time is shown. */
  var showTimestampOnExecution: Boolean = false,
  var executionTimeShowMode: JupyterShowExecutionTimeMode = JupyterShowExecutionTimeMode.COMPACT,
  /** How markdown cells and outputs are rendered. */
  var markdownRenderMode: JupyterDSettingsMarkdownRenderMode = JupyterDSettingsMarkdownRenderMode.NOTEBOOK_SWING,
  /** Show the variables of a notebook on a remote server. */
  var remoteJupyterVariableView: Boolean = true,
) {
  /**
   * Every field is a value or an enum, so a settings page can edit the copy without touching the
   * instance, then compare the two.
   */
  fun clone(): JupyterSettings = copy()

  companion object {
    // The one application-wide instance.
    fun getInstance(): JupyterSettings = service()

    /** Tells the listeners of JUPYTER_SETTINGS_TOPIC that the settings changed, when they did. */
    fun settingsChanged(before: JupyterSettings, after: JupyterSettings) {
      // Data-class equality covers every constructor field, so unchanged settings publish nothing.
      // syncPublisher calls the listeners on this thread before it returns.
      if (before != after) ApplicationManager.getApplication().messageBus.syncPublisher(JUPYTER_SETTINGS_TOPIC).settingsChanged(before, after)
    }
  }
}

/** Which code cells the structure view lists: all, or those whose first line is a "# " comment. */
enum class JupyterStructureShowPythonCellsMode { ALL, STARTS_WITH_COMMENT }

/** Renders markdown with the editor's own views or a browser. */
enum class JupyterDSettingsMarkdownRenderMode { NOTEBOOK_SWING, NOTEBOOK_CEF }

/** Where variable values show in the editor. */
enum class JupyterShowInlineValuesSettingMode { CURRENT_LINE, ENTIRE_NOTEBOOK }

/** How a cell's run time shows under it: exact, compact, or not at all. */
enum class JupyterShowExecutionTimeMode { EXACT, COMPACT, HIDDEN }

/**
 * When reached through settingsChanged, before and after always differ by equals.
 */
interface JupyterSettingsChangeListener {
  fun settingsChanged(before: JupyterSettings, after: JupyterSettings)
}

/**
 * JvmField so Java code reads the topic as a static field.
 */
@JvmField
val JUPYTER_SETTINGS_TOPIC: com.intellij.util.messages.Topic<JupyterSettingsChangeListener> =
  com.intellij.util.messages.Topic.create("Jupyter settings", JupyterSettingsChangeListener::class.java)

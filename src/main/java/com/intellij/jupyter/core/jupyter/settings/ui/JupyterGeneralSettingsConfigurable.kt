/*
 * Builds the general Jupyter settings page with the Kotlin UI DSL, binding each control to a
 * property of the JupyterSettings instance, except the maximum output height field, which is bound
 * to NotebookSettings. Controls sit in appearance, markdown, variables, execution and other
 * groups, and the structure-cell and inline-value radio groups are enabled only while their parent
 * checkbox is ticked. Some setters log a usage event before storing the new value. On apply, the
 * result of clone() is taken before the bound setters run, then passed with the current settings
 * to JupyterSettings.settingsChanged.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.editor.settings.JupyterStructureShowPythonCellsMode
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsCollector
import com.intellij.notebooks.visualization.settings.NotebookSettings
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected

/**
 * Hands the localized display name, help topic and configurable id to the searchable base class,
 * which builds the UI through createPanel and writes bound values back when apply runs.
 */
class JupyterGeneralSettingsConfigurable : BoundSearchableConfigurable(
  JupyterBundle.message("settings.jupyter.general.display.name"),
  JUPYTER_GENERAL_SETTINGS_HELP_TOPIC,
  JUPYTER_DS_SETTINGS_ID
) {

  override fun createPanel(): DialogPanel {
    // Fetched once, so every getter and setter bound below works on this same settings object for
    // the panel's whole life.
    val settings = JupyterSettings.getInstance()

    return panel {
      group(JupyterBundle.message("settings.jupyter.general.appearance.group")) {
        row {
          checkBox(JupyterBundle.message("settings.show.add.cell.popup"))
            .bindSelected(JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x1x2(settings))
        }.rowComment(JupyterBundle.message("settings.comment.reopen.editor"))

        row {
          checkBox(JupyterBundle.message("settings.show.run.configuration.actions.group"))
            .bindSelected(JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x2x1(settings))
        }.rowComment(JupyterBundle.message("settings.show.run.configuration.actions.group.comment"))

        row {
          checkBox(JupyterBundle.message("settings.invert.image.outputs.under.dark.theme"))
            .bindSelected(JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x3x1(settings))
        }.rowComment(JupyterBundle.message("settings.comment.reopen.editor"))

        row {
          // Shadows the outer settings only inside this row, so the max output height binding gets
          // NotebookSettings while later rows see JupyterSettings again.
          val settings = NotebookSettings.getInstance()
          label(JupyterBundle.message("settings.max.output.height.title"))
            .gap(RightGap.SMALL)
            .comment(JupyterBundle.message("settings.max.output.height.hint"))
          // Shows the maximum output height as an integer text field bound to the NotebookSettings
          // instance from the line above.
          intTextField()
            .gap(RightGap.SMALL)
            .bindIntText(JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x4x1(settings))
        }

        // Declared lateinit because the checkbox cell is created inside the row lambda but read by
        // enabledIf on the buttons group below, which runs after that lambda has assigned it.
        lateinit var showCodeCells: Cell<JBCheckBox>
        row {
          showCodeCells = checkBox(JupyterBundle.message("settings.show.python.cells.in.structure"))
            .bindSelected(JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x5x1(settings))
        }
        // The group bind selects the radio matching the stored showPythonCellsInStructureMode and
        // writes the chosen enum back; enabledIf only greys it out while the checkbox is off, so
        // the stored mode keeps its value.
        buttonsGroup(indent = true) {
          row {
            radioButton(JupyterBundle.message("settings.show.python.cells.all.code.cells"), JupyterStructureShowPythonCellsMode.ALL)
              .comment(JupyterBundle.message("settings.show.python.cells.all.code.cells.comment"))
            radioButton(JupyterBundle.message("settings.show.python.cells.start.with.comments.cells"), JupyterStructureShowPythonCellsMode.STARTS_WITH_COMMENT)
              .comment(JupyterBundle.message("settings.show.python.cells.start.with.comments.comment"))
          }
        }.enabledIf(showCodeCells.selected)
          .bind({ settings.showPythonCellsInStructureMode }, { settings.showPythonCellsInStructureMode = it })
      }

      group(JupyterBundle.message("settings.jupyter.general.markdown.group")) {
        row {
          label(JupyterBundle.message("settings.markdown.scale.percentage.prefix"))
            .gap(RightGap.SMALL)
            .comment(JupyterBundle.message("settings.comment.reopen.editor"))
          intTextField()
            .gap(RightGap.SMALL)
            .bindIntText(JupyterGeneralSettingsConfigurableCreatePanelClosure1x2x1x1(settings))
          label(JupyterBundle.message("settings.markdown.scale.percentage.suffix"))
        }.layout(RowLayout.INDEPENDENT)

        row {
          checkBox(JupyterBundle.message("settings.autorun.markdown"))
            .bindSelected(JupyterGeneralSettingsConfigurableCreatePanelClosure1x2x2x1(settings))
        }.rowComment(JupyterBundle.message("settings.autorun.markdown.tooltip"))
      }

      group(JupyterBundle.message("settings.jupyter.general.variables.group")) {
        row {
          checkBox(JupyterBundle.message("settings.auto.display.variables.tool.window"))
            .bindSelected(JupyterGeneralSettingsConfigurableCreatePanelClosure1x3x1x1(settings))
        }

        // Same lateinit pattern as showCodeCells: assigned in the next row and read by the
        // inline-mode group's enabledIf.
        lateinit var showInline: Cell<JBCheckBox>
        row {
          showInline = checkBox(JupyterBundle.message("settings.show.inline.values.in.the.editor"))
            .bindSelected({ settings.showInlineValues },
                          { JupyterVarsCollector.SETTING_CHANGE_EVENT.log(it, settings.showInlineValuesMode); settings.showInlineValues = it })
        }
        buttonsGroup(indent = true) {
          row {
            radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.current.line"), JupyterShowInlineValuesSettingMode.CURRENT_LINE)
            radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.entire.notebook"), JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK)
          }
        }.enabledIf(showInline.selected)
          .bind({ settings.showInlineValuesMode } ,
                { JupyterVarsCollector.MODE_CHANGE_EVENT.log(it); settings.showInlineValuesMode = it })
      }

      group(JupyterBundle.message("settings.jupyter.general.execution.group")) {
        row {
          // Kept in a local so the duration field in the same row can be enabled only while this
          // checkbox is ticked.
          val enableNotification = checkBox(JupyterBundle.message("settings.notify.after.execution.prefix"))
            .bindSelected({ settings.notifyCellExecution },
                          {
                            // The event records the new flag and the notification time currently
                            // held in settings.
                            JupyterFeaturesCollector.onCellFinishedNotificationSettingChanged(it, settings.cellNotificationTimeSec)
                            settings.notifyCellExecution = it
                          })
            .gap(RightGap.SMALL)
          intTextField()
            .bindIntText(
              { settings.cellNotificationTimeSec },
              {
                // Logs the new duration first, then stores it in cellNotificationTimeSec.
                JupyterFeaturesCollector.onCellFinishedNotificationDurationChanged(it)
                settings.cellNotificationTimeSec = it
              })
            .enabledIf(enableNotification.selected)
            .gap(RightGap.SMALL)
          label(JupyterBundle.message("settings.notify.after.execution.suffix"))
            .gap(RightGap.SMALL)
        }.layout(RowLayout.INDEPENDENT)

        row {
          checkBox(JupyterBundle.message("settings.show.timestamp.on.execution.label"))
            .bindSelected(JupyterGeneralSettingsConfigurableCreatePanelClosure1x4x2x2(settings))
        }

        // Three radio buttons map to EXACT, COMPACT and HIDDEN; the group binding selects the
        // stored executionTimeShowMode and writes back whichever is chosen.
        buttonsGroup(JupyterBundle.message("settings.execution.time.mode.title")) {
          row {
            radioButton(JupyterBundle.message("settings.execution.time.mode.detailed"), JupyterShowExecutionTimeMode.EXACT)
            radioButton(JupyterBundle.message("settings.execution.time.mode.compact"), JupyterShowExecutionTimeMode.COMPACT)
            radioButton(JupyterBundle.message("settings.execution.time.mode.hidden"), JupyterShowExecutionTimeMode.HIDDEN)
          }
        }.bind(
          { settings.executionTimeShowMode },
          { settings.executionTimeShowMode = it}
        )
      }

      group(JupyterBundle.message("settings.jupyter.general.other.group")) {
        row {
          checkBox(JupyterBundle.message("settings.remote.jupyter.variable.view"))
            .bindSelected(JupyterGeneralSettingsConfigurableCreatePanelClosure1x5x1x1(settings) )
        }.rowComment(JupyterBundle.message("settings.remote.jupyter.variable.view.tooltip"))
      }
    }
  }

  /**
   * Wraps the base apply so a before-and-after pair of settings reaches settingsChanged.
   */
  override fun apply() {
    val jupyterSettings = JupyterSettings.getInstance()
    // Must run before super.apply, because super.apply invokes the bound setters; taken afterwards
    // it would already hold the new values.
    val prevSettings = jupyterSettings.clone()
    super.apply()
    // Read again after the bound setters have run, so it reflects the values just applied.
    val newSettings = JupyterSettings.getInstance()
    // Receives the state from before apply and the state after it, letting settingsChanged compare
    // the two.
    JupyterSettings.settingsChanged(prevSettings, newSettings)
  }

  companion object {
    /**
     * Help topic id passed to the base class for this page.
     */
    private const val JUPYTER_GENERAL_SETTINGS_HELP_TOPIC = "reference.settings.jupyter"
    /**
     * Id passed to the base class to identify this settings page.
     */
    private const val JUPYTER_DS_SETTINGS_ID = "jupyter.general.settings"
  }
}

/*
 * Records Jupyter notebook usage as counter events in the IDE's feature-usage log group
 * "jupyter.features". The companion object builds the group and registers every event and field on
 * it once, when the class loads. Each public function turns its arguments into exactly one
 * registered event and logs it. Fields used by vararg events are kept as named vals so callers can
 * pair each value with its field through with; fixed-arity events take their values by position,
 * in the order they were registered. Callers need no setup, and the functions can be called in any
 * order.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import java.time.Duration
import java.time.ZonedDateTime

/**
 * The statistics framework uses this instance only to read the group; logging goes through the
 * companion object's static functions.
 */
class JupyterFeaturesCollector : CounterUsagesCollector() {

  /**
   * Returns the shared GROUP so the framework links every event registered below to this
   * collector.
   */
  override fun getGroup(): EventLogGroup = GROUP

  companion object {

    /**
     * The events and fields registered on this group make up its recorded schema, and the second
     * argument is that schema's version number.
     */
    private val GROUP = EventLogGroup("jupyter.features", 22)

    /**
     * Logs which kind of notebook output was shown; the value must be one of the
     * NotebookOutputKeyType enum constants.
     */
    private val outputEvent = GROUP.registerEvent("showed.output",
                                                  EventFields.Enum<NotebookOutputKeyType>("output_type"))

    /**
     * These fields are declared on their own because vararg events are logged with field-to-value
     * pairs built by with, so the same field objects are needed both here and at log time.
     */
    private val versionField = EventFields.Version
    /**
     * Rounded fields store a coarsened value rather than the exact number, so these counts and
     * sizes are recorded approximately.
     */
    private val notebookSizeField = EventFields.RoundedInt("notebook_size_kb")
    private val cellCountField = EventFields.RoundedInt("cell_count")
    private val cellCodeCountField = EventFields.RoundedInt("cell_code_count")
    private val cellMarkdownCountField = EventFields.RoundedInt("cell_markdown_count")
    private val cellSqlCountField = EventFields.RoundedInt("cell_sql_count")
    private val cellWithTagsCountField = EventFields.RoundedInt("cell_with_tags_count")
    /**
     * Shared by both execution events, so successful and failed runs report duration in the same
     * field.
     */
    private val executionDurationField = EventFields.RoundedLong("execution_duration_ms")
    private val executionStatusField = EventFields.Enum<JupyterExecutionStatus>("status")
    private val mimeTypeField = EventFields.Enum<MimeType>("mimeType")
    /**
     * Any string is accepted at compile time, but TableDataTypeValidationRule decides at log time
     * which values are recorded, not a fixed enum.
     */
    private val tableTypeField = EventFields.StringValidatedByCustomRule("tableType", TableDataTypeValidationRule::class.java)

    /**
     * As a vararg event it is logged with explicit field pairs, so notebookOpened must pass each
     * of its seven values wrapped by the matching field.
     */
    private val notebookOpenEvent = GROUP.registerVarargEvent("notebook.opened",
                                                              versionField,
                                                              notebookSizeField,
                                                              cellCountField,
                                                              cellCodeCountField,
                                                              cellMarkdownCountField,
                                                              cellSqlCountField,
                                                              cellWithTagsCountField)

    /**
     * Both timings are rounded ints, so callers' Long milliseconds are narrowed to Int in
     * notebookLoadedTime.
     */
    private val notebookLoadedTimeEvent = GROUP.registerEvent("notebook.loaded.time",
                                                              EventFields.RoundedInt("full_load_time_ms"),
                                                              EventFields.RoundedInt("post_editor_init_load_time_ms"))

    private val notebookLoadedMemoryEvent = GROUP.registerEvent("notebook.loaded.memory",
                                                                EventFields.RoundedInt("memory_used_kb"))

    /**
     * One widget enum field is shared by the load and load-error events, so both report widgets
     * from the same set of values.
     */
    private val widgetField = EventFields.Enum<WidgetsToCollectStatistic>("widget")
    private val widgetLoadEvent = GROUP.registerEvent("widget.loaded", widgetField,
                                                      EventFields.Enum<WidgetScriptSource.Source>("type"))

    private val widgetLoadErrorEvent = GROUP.registerEvent("widget.error.load", widgetField)

    /**
     * Records the size of a file downloaded from an embedded browser output; the value is rounded
     * like the other Rounded fields.
     */
    private val fileDownloadFromCefEvent = GROUP.registerEvent("file.download.from.cef", EventFields.RoundedLong("file_size"))

    /**
     * Carries status, MIME type, table type and duration for a finished execution; only
     * executionFinish logs it, always with all four fields.
     */
    private val executionFinishEvent = GROUP.registerVarargEvent("execution.finished",
                                                                 executionStatusField,
                                                                 mimeTypeField,
                                                                 tableTypeField,
                                                                 executionDurationField)

    /**
     * The failure counterpart of executionFinishEvent, logged with an error type instead of status
     * and MIME type.
     */
    private val executionFinishErrorEvent = GROUP.registerEvent("execution.finished.error",
                                                                EventFields.Enum<JupyterErrorType>("type"),
                                                                executionDurationField)

    /**
     * Registered with the Boolean first and the enum second; jupyterPackageInstallResult takes
     * these in the opposite order and swaps them back.
     */
    private val jupyterInstallPackage = GROUP.registerEvent("jupyter.install.package", EventFields.Boolean("isSuccess"),
                                                            EventFields.Enum<JupyterInstallSource>("resultType"))

    private val outputLinkToCellEvent = GROUP.registerEvent("link.to.cell.in.output.is.clicked")

    private val jupyterGotoRunningCell = GROUP.registerEvent("jupyter.click.goto.button",
                                                             EventFields.Enum<JupyterFusCellRunStatus>("cellRunStatus"))

    /**
     * The setting-switched, duration-changed, clicked and shown notification events all record
     * durations as plain, unrounded Long seconds.
     */
    private val finishedCellNotificationSettingSwitched = GROUP.registerEvent("jupyter.cell.finished.notification.setting.changed",
                                                                              EventFields.Boolean("changedTo"),
                                                                              EventFields.Long("durationSeconds"))

    private val finishedCellNotificationDurationChanged = GROUP.registerEvent("jupyter.cell.finished.notification.duration.changed",
                                                                              EventFields.Long("durationChangedTo"))

    private val finishedCellNotificationClicked = GROUP.registerEvent("jupyter.cell.finished.notification.clicked",
                                                                      EventFields.Enum<JupyterFusCellRunStatus>("cellStatus"),
                                                                      EventFields.Long("durationSeconds"))

    private val addTagEvent = GROUP.registerEvent("jupyter.cell.add.tag.event",
                                                  EventFields.Enum<JupyterFusAddTagSource>("dialogCalledFrom"),
                                                  EventFields.Enum<JupyterFusAddTagResult>("result"))

    private val removeTagEvent = GROUP.registerEvent("jupyter.cell.remove.tag")

    private val interruptKernelEvent = GROUP.registerEvent("jupyter.interrupt.kernel")

    private val consoleOpenEvent = GROUP.registerEvent("jupyter.console.open")

    private val runSelectionInConsoleEvent = GROUP.registerEvent("jupyter.run.selection.in.console",
                                                                 EventFields.Long("numberLines"))

    private val finishedCellNotificationShown = GROUP.registerEvent("jupyter.cell.finished.notification.shown",
                                                                    EventFields.Enum<JupyterFusCellRunStatus>("cellStatus"),
                                                                    EventFields.Long("durationSeconds"))

    /**
     * Records the display context of a failed embedded browser output update: the hiDpi flag and a
     * scale bucket, not the raw scale.
     */
    private val cefOutputUpdateErrorEvent = GROUP.registerEvent("jupyter.cell.cef.update.error",
                                                                EventFields.Boolean("hiDpi"),
                                                                EventFields.Enum<JupyterFusScreenScale>("screenScale"))

    private val restoreRemoteSessionClickedEvent = GROUP.registerEvent("jupyter.restored.remote.session",
                                                                       EventFields.Boolean("isSuccess"))

    fun registryOutputType(outputKeyType: NotebookOutputKeyType) {
      outputEvent.log(outputKeyType)
    }

    /**
     * size is passed straight into the notebook_size_kb field, so callers are expected to give it
     * in kilobytes.
     */
    fun notebookOpened(version: String,
                       size: Int,
                       cellCount: Int,
                       cellCode: Int,
                       cellMarkdown: Int,
                       cellSql: Int,
                       cellWithTags: Int) {
      // Field order here does not matter for a vararg event, because each value is tied to its
      // field by with.
      notebookOpenEvent.log(versionField.with(version),
                            notebookSizeField.with(size),
                            cellCountField.with(cellCount),
                            cellCodeCountField.with(cellCode),
                            cellMarkdownCountField.with(cellMarkdown),
                            cellSqlCountField.with(cellSql),
                            cellWithTagsCountField.with(cellWithTags))
    }

    fun notebookLoadedTime(fullLoad: Long, postEditInitTime: Long) {
      // toInt narrows each Long to match the Int type of the registered RoundedInt fields.
      notebookLoadedTimeEvent.log(fullLoad.toInt(), postEditInitTime.toInt())
    }

    fun notebookLoadedMemory(memoryUsed: Long) {
      // The memory figure goes into memory_used_kb, so it is expected in kilobytes, and it is
      // narrowed to Int like the load times.
      notebookLoadedMemoryEvent.log(memoryUsed.toInt())
    }

    fun widgetLoadError(widget: WidgetsToCollectStatistic) {
      widgetLoadErrorEvent.log(widget)
    }

    fun widgetIsLoaded(widget: WidgetsToCollectStatistic, source: WidgetScriptSource.Source) {
      widgetLoadEvent.log(widget, source)
    }

    fun collectFileDownLoadFromCef(totalBytes: Long) {
      fileDownloadFromCefEvent.log(totalBytes)
    }

    fun executionFinishError(errorType: JupyterErrorType,
                             startTime: ZonedDateTime?,
                             endTime: ZonedDateTime) {
      // With no start time the duration is logged as 0; otherwise it is the milliseconds between
      // start and end, e.g. a start at 10:00:00.000 and an end at 10:00:01.250 give 1250.
      val duration = startTime?.let { Duration.between(startTime, endTime).toMillis() } ?: 0L
      executionFinishErrorEvent.log(errorType, duration)
    }

    fun executionFinish(jupyterStatus: JupyterExecutionStatus,
                        mimeType: MimeType,
                        tableDataType: String,
                        startTime: ZonedDateTime?,
                        endTime: ZonedDateTime) {
      // Same duration rule as executionFinishError: a null startTime yields 0 ms.
      val duration = startTime?.let { Duration.between(startTime, endTime).toMillis() } ?: 0L
      // All four values are logged as pairs, so each is wrapped by the field it belongs to.
      executionFinishEvent.log(executionStatusField.with(jupyterStatus),
                               mimeTypeField.with(mimeType),
                               tableTypeField.with(tableDataType),
                               executionDurationField.with(duration))
    }

    /**
     * Logs the bare link-to-cell click event with no fields.
     */
    fun onLinkToCellInError() = outputLinkToCellEvent.log()

    /**
     * Arguments come in as source then isSuccess but are logged as isSuccess then source, matching
     * how jupyterInstallPackage was registered.
     */
    fun jupyterPackageInstallResult(source: JupyterInstallSource, isSuccess: Boolean): Unit =
      jupyterInstallPackage.log(isSuccess, source)

    fun onClickGotoButton(cellRunStatus: JupyterFusCellRunStatus) {
      jupyterGotoRunningCell.log(cellRunStatus)
    }

    /**
     * durationSeconds is logged unrounded as the notification event's Long field.
     */
    fun onClickCellFinishedNotification(cellStatus: JupyterFusCellRunStatus, durationSeconds: Long) {
      finishedCellNotificationClicked.log(cellStatus, durationSeconds)
    }

    fun onCellFinishedNotificationShown(cellStatus: JupyterFusCellRunStatus, durationSeconds: Long) {
      finishedCellNotificationShown.log(cellStatus, durationSeconds)
    }

    /**
     * Logs the new on/off value together with the notification duration in effect at that time.
     */
    fun onCellFinishedNotificationSettingChanged(newSetting: Boolean, durationSeconds: Long) {
      finishedCellNotificationSettingSwitched.log(newSetting, durationSeconds)
    }

    fun onCellFinishedNotificationDurationChanged(durationSeconds: Long) {
      finishedCellNotificationDurationChanged.log(durationSeconds)
    }

    fun onAddTagDialogClosed(source: JupyterFusAddTagSource, result: JupyterFusAddTagResult) {
      addTagEvent.log(source, result)
    }

    fun onCellTagRemoved() {
      removeTagEvent.log()
    }

    fun onInterruptKernel() {
      interruptKernelEvent.log()
    }

    fun onConsoleOpen() {
      consoleOpenEvent.log()
    }

    /**
     * Records how many lines were sent to the console for one run-selection action.
     */
    fun onRunSelectionInConsole(numLines: Long) {
      runSelectionInConsoleEvent.log(numLines)
    }

    fun onCefOutputUpdateError(hiDpi: Boolean, screenScale: Float) {
      // The raw float scale is not logged; JupyterFusScreenScale.getCurrentScale maps it to one of
      // that enum's constants first.
      cefOutputUpdateErrorEvent.log(hiDpi, JupyterFusScreenScale.getCurrentScale(screenScale))
    }

    fun onRestoreRemoteSessionClicked(isSuccess: Boolean) {
      // Logs only whether restoring the remote session succeeded.
      restoreRemoteSessionClickedEvent.log(isSuccess)
    }
  }
}

/*
 * Turns a cell's execution status into the icon, label and tooltip shown below the cell, all
 * governed by the execution time display mode. calculateLabel joins the bracketed execution count
 * with either a debugging notice or an elapsed-time string, and in EXACT mode it also appends the
 * tooltip text. The elapsed time depends on the status and is formatted compactly or in full
 * according to the mode. Localized unit suffixes are read from JupyterBundle once, when the object
 * initializes.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below.execution

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.ui.SpinningProgressIcon
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.swing.Icon
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.VisibleForTesting

// Is responsible for calculating presentable values for controller from a cell's ExecutionStatus.
object ExecutionStatusTextProvider {
  /**
   * Both formatters are applied to the end time after it is converted to the local zone; HH gives
   * a 24-hour clock.
   */
  private val dateFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd")

  private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

  @Nls
  private val msTimeUnit = JupyterBundle.message("jupyter.inlay.progress.time.unit.milliseconds")

  @Nls
  private val sTimeUnit = JupyterBundle.message("jupyter.inlay.progress.time.unit.seconds")

  @Nls
  private val mTimeUnit = JupyterBundle.message("jupyter.inlay.progress.time.unit.minutes")

  @Nls
  private val hTimeUnit = JupyterBundle.message("jupyter.inlay.progress.time.unit.hours")

  @Nls
  private val dTimeUnit = JupyterBundle.message("jupyter.inlay.progress.time.unit.days")

  /**
   * This is a getter, so each computation reads the current settings and picks up a changed mode
   * on its next call.
   */
  private val settings get() = JupyterSettings.getInstance()

  /**
   * HIDDEN suppresses the icon; any other mode maps the progress status to its icon, and a null
   * status gives no icon.
   */
  fun calculateIcon(executionStatus: EditorCell.ExecutionStatus): Icon? = when (settings.executionTimeShowMode) {
    JupyterShowExecutionTimeMode.HIDDEN -> null
    else -> getIcon(executionStatus.status)
  }

  /**
   * For example, in COMPACT mode a count of 3 and a run stopped OK after 2345 ms yield "[3]"
   * followed by 2 with the seconds unit and 345 with the milliseconds unit. A missing or zero
   * count and an absent duration become empty strings, yet the pieces are still joined by spaces.
   */
  @Nls
  fun calculateLabel(executionStatus: EditorCell.ExecutionStatus, isUnderDebug: Boolean): String? {
    val executionCountText = getExecutionCountLabelText(executionStatus.count)
    val durationLabelText =getExecutionInfoLabelText(executionStatus, isUnderDebug)

    return when (settings.executionTimeShowMode) {
      JupyterShowExecutionTimeMode.EXACT -> {
        // A null tooltip falls back to empty text.
        val tooltip = calculateTooltip(executionStatus)?: ""
        "$executionCountText $durationLabelText $tooltip"
      }

      JupyterShowExecutionTimeMode.COMPACT -> {
        "$executionCountText $durationLabelText"
      }

      JupyterShowExecutionTimeMode.HIDDEN -> {
        null
      }
    }
  }

  /**
   * Waiting and running states get fixed messages. Finished states report when they ended, in
   * local time, or null if no end time was recorded.
   */
  @Nls
  fun calculateTooltip(executionStatus: EditorCell.ExecutionStatus): String? {
    return when (executionStatus.status) {
      ProgressStatus.NOT_STARTED -> JupyterBundle.message("jupyter.cell.status.execution.not.started")
      ProgressStatus.RUNNING -> JupyterBundle.message("jupyter.cell.status.is.running")
      ProgressStatus.QUEUED -> JupyterBundle.message("jupyter.cell.status.queued.for.execution")
      ProgressStatus.CANCELLED -> JupyterBundle.message("jupyter.cell.status.execution.cancelled")
      ProgressStatus.STOPPED_OK -> getStoppedTimeTooltipText(false, executionStatus.endTime)
      ProgressStatus.STOPPED_ERROR -> getStoppedTimeTooltipText(true, executionStatus.endTime)
      null -> null
    }
  }

  /**
   * Debugging replaces the duration entirely; otherwise a null duration becomes an empty string.
   */
  private fun getExecutionInfoLabelText(executionStatus: EditorCell.ExecutionStatus, isUnderDebug: Boolean): String {
    return if (isUnderDebug) {
      JupyterBundle.message("jupyter.inlay.progress.cell.is.debugging")
    } else {
      getExecutionDurationString(executionStatus.status, executionStatus.startTime,
                                                                                 executionStatus.endTime) ?: ""
    }
  }

  /**
   * Zero is treated like an absent count, so a cell that was never executed shows no bracket.
   */
  private fun getExecutionCountLabelText(executionCount: Int?): String {
    return when (executionCount) {
      null -> ""
      0 -> ""
      else -> "[${executionCount}]"
    }
  }

  private fun getStoppedTimeTooltipText(err: Boolean = false, executionEndTime: ZonedDateTime?): String? {
    return executionEndTime?.let { executionEndTime ->
      val userTimeZone = ZoneId.systemDefault()
      // The stored instant is shifted to the system default zone, so an end at 22:30 UTC viewed in
      // a UTC+2 zone shows as 00:30 on the next day.
      val localDateTime = executionEndTime.withZoneSameInstant(userTimeZone)

      val formattedDate = localDateTime.format(dateFormatter)

      val formattedTime = localDateTime.format(timeFormatter)

      if (err) JupyterBundle.message("jupyter.inlay.progress.time.crashed", formattedDate, formattedTime)
      else JupyterBundle.message("jupyter.inlay.progress.time.finished", formattedDate, formattedTime)
    }
  }

  /**
   * Only running or finished states have a duration. Running cells are measured against the
   * current time, so repeated calls show a growing value.
   */
  @Nls
  private fun getExecutionDurationString(
    status: ProgressStatus?,
    startTime: ZonedDateTime?,
    endTime: ZonedDateTime?,
  ): String? {
    return when (status) {
      ProgressStatus.NOT_STARTED, ProgressStatus.QUEUED, ProgressStatus.CANCELLED, null -> null
      ProgressStatus.RUNNING -> computeExecutionDuration(startTime, ZonedDateTime.now())
      ProgressStatus.STOPPED_OK, ProgressStatus.STOPPED_ERROR -> computeExecutionDuration(startTime, endTime)
    }
  }

  @Nls
  private fun computeExecutionDuration(executionStartTime: ZonedDateTime?, executionEndTime: ZonedDateTime?): String? {
    // If either endpoint is missing the result is null, which the label turns into empty text.
    if (executionStartTime == null || executionEndTime == null) {
      return null
    }
    return when (settings.executionTimeShowMode) {
      JupyterShowExecutionTimeMode.HIDDEN -> null
      JupyterShowExecutionTimeMode.EXACT -> detailedTimeDiff(executionStartTime, executionEndTime)
      JupyterShowExecutionTimeMode.COMPACT -> presentableTimeDiff(executionStartTime, executionEndTime)
    }
  }

  /**
   * The compact form keeps the two largest units and uses the *Part accessors, so each field is a
   * remainder: 3725 s becomes 1 hour and 2 minutes, and the 5 s are dropped.
   */
  @Nls
  @VisibleForTesting
  fun presentableTimeDiff(startDateTime: ZonedDateTime, endDateTime: ZonedDateTime): String {
    val diff = Duration.between(startDateTime, endDateTime)

    return when {
      // Anything under 10 ms collapses to "< 10" milliseconds, including a negative span where the
      // end precedes the start.
      diff < Duration.ofMillis(10) -> "< 10 $msTimeUnit"
      diff < Duration.ofSeconds(1) -> "${diff.toMillis()}$msTimeUnit"
      diff < Duration.ofMinutes(1) -> "${diff.toSecondsPart()}$sTimeUnit ${diff.toMillisPart()}$msTimeUnit"
      diff < Duration.ofHours(1) -> "${diff.toMinutesPart()}$mTimeUnit ${diff.toSecondsPart()}$sTimeUnit"
      diff < Duration.ofDays(1) -> "${diff.toHoursPart()}$hTimeUnit ${diff.toMinutesPart()}$mTimeUnit"
      else -> "${diff.toDaysPart()}$dTimeUnit ${diff.toHoursPart()}$hTimeUnit ${diff.toMinutesPart()}$mTimeUnit"
    }
  }

  /**
   * The exact form lists every unit from the largest band down to milliseconds, with no 10 ms
   * floor; 90061001 ms becomes 1 day, 1 hour, 1 minute, 1 second and 1 millisecond.
   */
  @Nls
  private fun detailedTimeDiff(startDateTime: ZonedDateTime, endDateTime: ZonedDateTime): String {
    val diff = Duration.between(startDateTime, endDateTime)
    return when {
      diff < Duration.ofSeconds(1) -> "${diff.toMillis()}$msTimeUnit"
      diff < Duration.ofMinutes(1) -> "${diff.toSecondsPart()}$sTimeUnit ${diff.toMillisPart()}$msTimeUnit"
      diff < Duration.ofHours(1) -> "${diff.toMinutesPart()}$mTimeUnit ${diff.toSecondsPart()}$sTimeUnit ${diff.toMillisPart()}$msTimeUnit"
      diff < Duration.ofDays(1) -> "${diff.toHoursPart()}$hTimeUnit ${diff.toMinutesPart()}$mTimeUnit ${diff.toSecondsPart()}$sTimeUnit ${diff.toMillisPart()}$msTimeUnit"
      else -> "${diff.toDaysPart()}$dTimeUnit ${diff.toHoursPart()}$hTimeUnit ${diff.toMinutesPart()}$mTimeUnit ${diff.toSecondsPart()}$sTimeUnit ${diff.toMillisPart()}$msTimeUnit"
    }
  }

  /**
   * NOT_STARTED uses an empty placeholder icon rather than null, and a new spinning icon is
   * created on each call for RUNNING.
   */
  private fun getIcon(status: ProgressStatus?): Icon? = when (status) {
    ProgressStatus.NOT_STARTED -> AllIcons.Empty
    ProgressStatus.RUNNING -> SpinningProgressIcon()
    ProgressStatus.QUEUED -> AllIcons.General.History
    ProgressStatus.CANCELLED -> AllIcons.Run.ShowIgnored
    ProgressStatus.STOPPED_OK -> AllIcons.General.GreenCheckmark
    ProgressStatus.STOPPED_ERROR -> JupyterCoreIcons.ResultIncorrect
    else -> null
  }
}

/*
 * Decides whether a finished notebook cell run deserves a notification and, if so, shows it both
 * inside the IDE and as an operating-system notification. The task-based entry point extracts the
 * cell pointer and delegates to the pointer-based overload. That overload filters out console
 * files, aborted runs, disabled settings and runs shorter than the configured threshold. It then
 * measures the duration from the cell's timestamps, records usage statistics, and attaches an
 * action that opens the notebook and scrolls to the cell. Both entry points are meant for the EDT,
 * and one instance exists per project.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterFusCellRunStatus
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.ui.SystemNotifications
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.time.Duration
import java.time.ZonedDateTime
import org.jetbrains.annotations.Nls
import kotlin.jvm.JvmStatic

@Service(Service.Level.PROJECT)
class JupyterProgressStatusChangeNotificationService(private val project: Project) {

  @RequiresEdt
  fun notifyCellExecutionFinished(
    task: JupyterExecutionTask,
    status: JupyterExecutionStatus,
  ) {
    // Tasks that are not tied to a cell produce no notification.
    val cellPointer = task.options.cellPointer ?: return
    val notebookVirtualFile = task.notebookVirtualFile
    notifyCellExecutionFinished(cellPointer, notebookVirtualFile, status)
  }

  @RequiresEdt
  @Suppress("SameParameterValue")
  fun notifyCellExecutionFinished(
    cellPointer: NotebookIntervalPointer,
    notebook: BackedNotebookVirtualFile,
    status: JupyterExecutionStatus,
  ) {
    if (notebook.file.getUserData(JupyterConsoleUtil.JUPYTER_CONSOLE_KEY) == true) {
      return // Do not notify for Jupyter console files
    }
    if (status == JupyterExecutionStatus.ABORTED) {
      return // Do not notify if the execution was aborted
    }

    if (!JupyterSettings.getInstance().notifyCellExecution) {
      return  // Do not notify if it is disabled in settings
    }

    // The pointer resolves to null if the cell no longer exists, and then nothing is shown.
    val interval = cellPointer.get() ?: return
    val cell = notebook.notebook.getCell(interval.ordinal)
    val execStartTime = cell.executionStartTime ?: return
    // Without an end time, the duration is measured up to the current moment.
    val execEndTime = cell.executionEndTime ?: ZonedDateTime.now()
    val diff = Duration.between(execStartTime, execEndTime)

    // Truncates toward zero, so 59.9 seconds counts as 59.
    val diffSeconds = diff.toSeconds()

    // The check uses whole seconds: with a threshold of 10, a 9.8-second run (9) is skipped and a
    // 10.2-second run (10) notifies.
    if (diffSeconds < JupyterSettings.getInstance().cellNotificationTimeSec) {
      return // Do not notify if the execution took less than the threshold
    }

    val diffFormatted = formatDuration(diff)

    // Only ERROR produces an error notification; OK and any other non-aborted status produce an
    // informational one.
    val (type, content) = when (status) {
      JupyterExecutionStatus.ERROR -> NotificationType.ERROR to JupyterBundle.message("notification.jupyter.cell.executed.err.title", diffFormatted)
      else -> NotificationType.INFORMATION to JupyterBundle.message("notification.jupyter.cell.executed.ok.title", diffFormatted)
    }

    // Statuses other than ERROR and OK are reported as UNDEFINED.
    val fusCellRunStatus = when (status) {
      JupyterExecutionStatus.ERROR -> JupyterFusCellRunStatus.STOPPED_ERR
      JupyterExecutionStatus.OK -> JupyterFusCellRunStatus.STOPPED_OK
      else -> JupyterFusCellRunStatus.UNDEFINED
    }
    JupyterFeaturesCollector.onCellFinishedNotificationShown(fusCellRunStatus, diffSeconds)

    val viewAction = createViewNotebookAction(notebook, cellPointer, fusCellRunStatus, diffSeconds)

    sendNotification(content, type, viewAction)
  }

  private fun sendNotification(@Nls content: String, type: NotificationType, viewAction: AnAction) {
    // Uses the "Jupyter" group with an empty title, so the message lives entirely in the content.
    val notification = Notification(
      "Jupyter",
      "",
      content,
      type,
    )
      .addAction(viewAction)

    // The same content goes to the IDE notification bus and to the operating-system notifier,
    // whose title comes from the bundle.
    Notifications.Bus.notify(notification, project)
    SystemNotifications.getInstance().notify(
      NotificationGroupManager.getInstance().getNotificationGroup("Jupyter").displayId,
      JupyterBundle.message("notification.jupyter.cell.executed.system.notification.title"),
      content)
  }

  private fun createViewNotebookAction(
    notebook: BackedNotebookVirtualFile,
    cellPointer: NotebookIntervalPointer,
    status: JupyterFusCellRunStatus,
    durationSeconds: Long,
  ): AnAction = NotificationAction.createSimple(JupyterBundle.message("notification.jupyter.cell.view.notebook.action")) {
    val fileEditorManager = FileEditorManager.getInstance(project)

    // Opens the file, or focuses it if already open, and uses the first text editor; if there is
    // none, the click is still recorded but nothing scrolls.
    val allEditors = fileEditorManager.openFile(notebook.file, true)
    val textEditor = allEditors.filterIsInstance<TextEditor>().firstOrNull()

    JupyterFeaturesCollector.onClickCellFinishedNotification(status, durationSeconds)

    // The pointer is read again at click time, so the cell's current position is used even if
    // cells moved after the notification.
    val interval = cellPointer.get()
    if (interval != null) {
      // Scroll to the position
      val startLine = interval.lines.first
      // Column 0 of the cell's first line.
      val textAttributes = LogicalPosition(startLine, 0)
      textEditor?.editor?.caretModel?.moveToLogicalPosition(textAttributes)
      textEditor?.editor?.scrollingModel?.scrollToCaret(ScrollType.CENTER)
    }
  }

  /**
   * For example, 45 s gives "45s", 125 s gives "2m 5s", and 3725 s gives "1h 2m", because seconds
   * are dropped once the duration reaches an hour.
   */
  private fun formatDuration(diff: Duration): String {
    return when {
      // shorter than 1 min
      diff < Duration.ofMinutes(1) -> "${diff.toSeconds()}s"
      // shorter than 1 hour
      diff < Duration.ofHours(1) -> "${diff.toMinutes()}m ${diff.toSecondsPart()}s"
      else -> "${diff.toHours()}h ${diff.toMinutesPart()}m"
    }
  }

  companion object {
    /**
     * Makes getInstance callable as a static method from Java.
     */
    @JvmStatic
    fun getInstance(project: Project): JupyterProgressStatusChangeNotificationService = project.service()
  }
}

/*
 * Shows Jupyter problems and status changes to the user as balloon notifications, modal exception
 * dialogs and info messages. The suspend entry points switch to the EDT with withContext and then
 * call the matching ...OnEdt helper, so coroutine code can call them from any dispatcher.
 * showExceptionDialog and notifyDisconnect build Swing UI directly and do not switch threads.
 * displayAndLogError logs each error, then routes it by exception type to an editor-targeted
 * message, to recovery through a resolvable cause, or to an exception dialog. Notification groups
 * are looked up by id in NotificationGroupManager.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterIgnoreNotificationException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelDoesNotExistsException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelSpecMissingException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterLoginException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterResolvableException
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClientClosedException
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.observable.properties.whenPropertyChanged
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.dsl.builder.impl.CollapsibleTitledSeparatorImpl
import com.intellij.ui.dsl.builder.panel

import java.awt.BorderLayout
import java.net.URI

import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.http.conn.HttpHostConnectException

object JupyterNotification {
  /**
   * Resolved once on first use and then reused, unlike the two getters below, which query the
   * manager on every read.
   */
  private val JUPYTER_RFS_NOTIFICATION_GROUP: NotificationGroup by lazy {
    NotificationGroupManager.getInstance().getNotificationGroup("Jupyter Remote Notifications")
  }

  val JUPYTER_NOTIFICATION_GROUP: NotificationGroup
    get() = NotificationGroupManager.getInstance().getNotificationGroup("Jupyter Server (Tool Window)")

  val EVENT_LOG_NOTIFICATION_GROUP: NotificationGroup
    get() = NotificationGroupManager.getInstance().getNotificationGroup("Jupyter Server (Event Log)")

  fun notifyRfsInfo(project: Project, message: String) {
    val notification = JUPYTER_RFS_NOTIFICATION_GROUP.createNotification(
      message,
      NotificationType.INFORMATION
    )
    notification.notify(project)
  }

  /**
   * The settings action is attached only when showSettings is set and the action id is registered.
   * A throwable adds a button that opens the exception dialog without its settings button.
   */
  fun notifyRfsError(project: Project, message: String, showSettings: Boolean, throwable: Throwable? = null) {
    val notification = JUPYTER_RFS_NOTIFICATION_GROUP.createNotification(message, NotificationType.ERROR)
    if (showSettings) {
      val openSettingsAction = ActionManager.getInstance().getAction("OpenJupyterSettingsAction")
      if (openSettingsAction != null) {
        notification.addAction(openSettingsAction)
      }
    }

    if (throwable != null) {
      notification.addAction(DumbAwareAction.create(
        JupyterBundle.message("notification.content.show.exception.action")
      ) {
        showExceptionDialog(project, throwable, false)
        // Expiring after the dialog opens removes the balloon once its details have been viewed.
        notification.expire()
      })
    }
    notification.notify(project)
  }

  suspend fun displayAndLogError(project: Project?, e: Throwable) {
    // Logging happens before dispatch, so even errors that show nothing, such as
    // JupyterIgnoreNotificationException, reach the log.
    logger<JupyterNotification>().warn("Jupyter Connection Error", e)
    // The first branch whose type matches wins. Login errors and the connection types without a
    // resolvable cause get a dialog with the settings button; any unmatched throwable gets one
    // without it.
    when (e) {
      is JupyterIgnoreNotificationException -> {}
      is JupyterKernelDoesNotExistsException -> {
        val notebookVirtualFile = e.notebookVirtualFile
        // The notebook file may be null; getJupyterFileEditor then returns null and the message is
        // shown without a target editor.
        val editor = getJupyterFileEditor(project, notebookVirtualFile?.originFile)
        displayServerMessage(
          editor,
          JupyterBundle.message("Jupyter.kernel.does.not.exist.balloon.message"),
          e.message, project, e
        )
      }

      is JupyterKernelSpecMissingException -> {
        val editor = getJupyterFileEditor(project, e.notebookVirtualFile.originFile)
        displayServerMessage(
          editor,
          JupyterBundle.message("Jupyter.kernel.spec.is.missing.in.notebook.balloon.message"),
          e.message, project, e
        )
      }

      is JupyterRestClientErrorResponseException -> {
        showExceptionDialogAsync(project, e)
      }

      // Connection failures are resolved by their cause when it knows how to recover
      is JupyterWebSocketClientClosedException, is JupyterManagedServerExited, is HttpHostConnectException -> {
        // Example: a closed web socket whose cause implements JupyterResolvableException calls
        // resolve() and shows no dialog. A cause of any other type, or a null cause, falls back to
        // the exception dialog with the settings button.
        val cause = e.cause
        val rootException = cause as? JupyterResolvableException
        if (rootException == null) {
          showExceptionDialogAsync(project, e)
        }
        else {
          rootException.resolve()
        }
      }

      is JupyterLoginException -> showExceptionDialogAsync(project, e)
      else -> showExceptionDialogAsync(project, e, showSettingsAction = false)
    }
  }

  private suspend fun displayServerMessage(
    jupyterFileEditor: JupyterFileEditor?,
    balloonMessage: @NlsContexts.DialogMessage String,
    dialogMessage: @NlsContexts.DialogMessage String?,
    project: Project?,
    exception: Throwable,
  ) {
    // The ...OnEdt helper is always invoked on the EDT, whatever dispatcher the caller runs on.
    withContext(Dispatchers.EDT) {
      displayServerMessageOnEdt(jupyterFileEditor, balloonMessage, project, exception)
    }
  }

  suspend fun showExceptionDialogAsync(project: Project?, throwable: Throwable, showSettingsAction: Boolean = true) {
    withContext(Dispatchers.EDT) {
      showExceptionDialogAsyncOnEdt(project, throwable, showSettingsAction)
    }
  }

  /**
   * The dialog puts the presentable exception text on top and a collapsible stack trace below it,
   * followed by OK and an optional settings button.
   */
  fun showExceptionDialog(project: Project?, throwable: Throwable, showSettingsAction: Boolean = true) {
    logger<JupyterNotification>().warn("Jupyter error dialog", throwable)
    val stack = createStackPanel(throwable.stackTraceToString())
    val dialogBuilder = DialogBuilder(project)
    val dialogPanel = JPanel(BorderLayout()).apply {
      add(panel {
        row {
          text(toPresentableText(throwable))
        }
      }, BorderLayout.NORTH)
      add(JPanel(BorderLayout()).apply {
        val stackTraceSeparator = CollapsibleTitledSeparatorImpl(JupyterBundle.message("exception.dialog.stacktrace.title"))
        stackTraceSeparator.expanded = false
        add(stackTraceSeparator, BorderLayout.NORTH)
        add(stack, BorderLayout.CENTER)
        // Starts hidden to match the collapsed separator. The listener then keeps visibility in
        // step with the separator and repacks the dialog so it grows or shrinks around the trace.
        stack.isVisible = false
        whenPropertyChanged(stackTraceSeparator.expandedProperty) {
          stack.isVisible = stackTraceSeparator.expanded
          dialogBuilder.dialogWrapper.pack()
        }
      })
    }
    val settingsAction = ActionManager.getInstance().getAction("OpenJupyterSettingsAction")
    dialogBuilder.addOkAction()
    if (showSettingsAction) {
      // The extra button takes the settings action's text, or the standard Cancel label when that
      // action is not registered.
      val cancel = settingsAction?.templatePresentation?.text ?: Messages.getCancelButton()
      val openSettingsAction = showExceptionSettingsAction(project, settingsAction, cancel)
      dialogBuilder.addAction(openSettingsAction)
    }
    dialogBuilder.setCenterPanel(dialogPanel)
    dialogBuilder.setTitle(JupyterBundle.message("notification.title.jupyter"))
    dialogBuilder.show()
  }

  /**
   * Lines are not wrapped and the caret sits at position 0, so the view opens at the first line of
   * the trace. The preferred size is 8 rows by 50 columns.
   */
  fun createStackPanel(stackTrace: String): JScrollPane = ScrollPaneFactory.createScrollPane(
    JTextArea().apply {
      lineWrap = false
      text = stackTrace
      caretPosition = 0
      rows = 8
      columns = 50
    },
    true
  )

  /**
   * Returns the first JupyterFileEditor open on the file. It returns null when the project or file
   * is null or when no such editor is open.
   */
  private fun getJupyterFileEditor(project: Project?, originalFile: VirtualFile?): JupyterFileEditor? {
    return if (project == null || originalFile == null) {
      null
    }
    else {
      FileEditorManager.getInstance(project).getAllEditors(originalFile)
        .filterIsInstance<JupyterFileEditor>().firstOrNull()
    }
  }

  suspend fun showReconnectedKernelIdle(filename: String) {
    withContext(Dispatchers.EDT) {
      showReconnectedKernelIdleOnEdt(filename)
    }
  }

  suspend fun showReconnectedKernelBusy(filename: String) {
    withContext(Dispatchers.EDT) {
      showReconnectedKernelBusyOnEdt(filename)
    }
  }

  suspend fun showChangeKernelNotification(project: Project, originalKernelName: String, serverKernel: String) {
    withContext(Dispatchers.EDT) {
      showChangeKernelNotificationOnEdt(originalKernelName, serverKernel, project)
    }
  }

  suspend fun showServerRestartNotification(project: Project, uri: URI) {
    withContext(Dispatchers.EDT) {
      showServerRestartNotificationOnEdt(uri, project)
    }
  }

  /**
   * Declared as Nothing: after the message is shown on the EDT it always throws, so callers can
   * treat the call as ending their path. A null kernelName appears in the exception text as
   * 'null'.
   */
  suspend fun showNoManagedServerError(project: Project, file: BackedNotebookVirtualFile, kernelName: String?): Nothing {
    withContext(Dispatchers.EDT) {
      showNoManagedServerErrorOnEdt(project)
    }
    throw RuntimeException("No applicable server runner for file ${file.file} and kernel name '$kernelName'")
  }

  /**
   * Shows a modal info message right away, with no switch to the EDT, unlike the suspend functions
   * above.
   */
  fun notifyDisconnect(project: Project?, connectionName: String)  : Unit {
    Messages.showInfoMessage(project,
                             JupyterBundle.message("notification.disconnected.message", connectionName),
                             JupyterBundle.message("notification.disconnected.title")
    )
  }
}

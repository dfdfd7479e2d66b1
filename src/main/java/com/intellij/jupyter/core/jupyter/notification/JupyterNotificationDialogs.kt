/*
 * Error reporting for Jupyter. A balloon for server failures opens the exception dialog on
 * request, a pass-through opens that dialog directly, and a dialog button runs the Jupyter
 * settings action.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action

/** A server failure tied to a notebook: a balloon that offers the details. */
internal fun displayServerMessageOnEdt(
  jupyterFileEditor: JupyterFileEditor?,
  balloonMessage: String,
  project: Project?,
  exception: Throwable,
) {
  val notification = JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP.createNotification(balloonMessage, NotificationType.ERROR)
  // When there is an editor, its name becomes the balloon's subtitle, showing which notebook
  // failed.
  jupyterFileEditor?.name?.let { notification.subtitle = it }
  notification.addAction(DumbAwareAction.create(JupyterBundle.message("notification.content.show.exception.action")) {
    JupyterNotification.showExceptionDialog(project, exception, false)
    // The balloon expires once its details are opened, so it does not linger afterwards.
    notification.expire()
  })
  notification.notify(project)
}

internal fun showExceptionDialogAsyncOnEdt(project: Project?, throwable: Throwable, showSettingsAction: Boolean) =
  JupyterNotification.showExceptionDialog(project, throwable, showSettingsAction)

/** The dialog button that opens the Jupyter settings (through the settings action when there is one). */
internal fun showExceptionSettingsAction(project: Project?, settingsAction: AnAction?, text: String): Action = object : AbstractAction(text) {
  override fun actionPerformed(e: ActionEvent?) {
    // An explicit settings action wins. Otherwise the registered "OpenJupyterSettingsAction" is
    // looked up, and if neither exists the button does nothing.
    val action = settingsAction ?: ActionManager.getInstance().getAction("OpenJupyterSettingsAction") ?: return
    // The data context answers only the project key and gives null for anything else.
    val dataContext = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    action.actionPerformed(AnActionEvent(dataContext, ActionPlaces.UNKNOWN))
  }
}

/*
 * Drives JupyterServerChooserAction on a notebook. Its toolbar text and icon name the notebook's
 * server, and its popup offers the stored managed server configs. Picking one binds that config to
 * the file in JupyterConnectionSettingsManager. When a test interpreter is present, the test also
 * waits for the runtime to come up on the chosen server. The finally block clears the property and
 * the runtime, removes both configs, and disposes the file's owner and the project.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import host.testPython
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.JButton

class JupyterServerChooserActionTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `the toolbar names the notebook's server and a pick from its popup moves the notebook to another server`() = runBlocking {
    File(dir, "c.ipynb").writeText("""{"cells": [], "metadata": {"kernelspec": {"name": "python3", "display_name": "Python 3", "language": "python"}}, "nbformat": 4, "nbformat_minor": 5}""")
    val project = Project(dir.path)
    val disposable = Disposer.newDisposable()
    val manager = JupyterConnectionSettingsManager.getInstance()
    // Two managed configs are created but not stored until the popup part of the test.
    val second = JupyterManagedServerConfig.new("Second")
    val third = JupyterManagedServerConfig.new("Third")
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "c.ipynb"))!!
    // The interpreter for managed servers is taken from this property; finally clears it.
    System.setProperty("python.sdk.path", "/usr/bin/python3")
    try {
      // The return value is unused; the call keeps the notebook loaded until the disposable is
      // disposed.
      BackedNotebookVirtualFile.getOrLoadForDisposable(file, disposable)
      // A one-click mouse event on a JButton, passed as the event's input event.
      val click = MouseEvent(JButton(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false)
      // The data context answers only PROJECT and VIRTUAL_FILE, by key name.
      val event = AnActionEvent({ mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to file)[it] }, inputEvent = click)
      val action = JupyterServerChooserAction()
      action.update(event)
      assertTrue(event.presentation.isEnabledAndVisible)
      // With no server stored yet, the text ends with ": auto start"; the text itself is the
      // failure message.
      assertTrue(event.presentation.text!!.endsWith(": auto start"), event.presentation.text)
      // Nothing is running yet, so the icon is the stopped-server icon.
      assertEquals(JupyterCoreIcons.Server.Jupyter_stopped, event.presentation.icon)

      // With several stored managed servers each entry is named by its config and interpreter.
      manager.addOrUpdateConfig(second)
      manager.addOrUpdateConfig(third)
      // Opens the popup; JBPopup.lastShown is then read for its entries.
      action.actionPerformed(event)
      // single fails unless exactly one entry starts with "Second (", the config name followed by
      // its interpreter.
      val entry = JBPopup.lastShown!!.items.single { it.templatePresentation.text?.startsWith("Second (") == true }
      entry.actionPerformed(event)
      // The pick binds the "Second" config to the file.
      assertEquals(second, manager.getConfigForVirtualFile(file, project))
      // With an interpreter that has Jupyter the notebook restarts on the chosen server.
      if (testPython != null) {
        // Polls every 100 ms until the runtime's connection settings are the chosen config, and
        // times out after 60 seconds.
        withTimeout(60_000) { while (JupyterRuntimeService.getInstance(project).getRuntime(file)?.connectionSettings != second) delay(100) }
      }
    }
    finally {
      System.clearProperty("python.sdk.path")
      // Awaited so the runtime is gone before its configs are removed.
      JupyterRuntimeService.getInstance(project).clearRuntime(file).await()
      manager.removeConfig(project, second)
      manager.removeConfig(project, third)
      Disposer.dispose(disposable)
      Disposer.dispose(project)
    }
  }
}

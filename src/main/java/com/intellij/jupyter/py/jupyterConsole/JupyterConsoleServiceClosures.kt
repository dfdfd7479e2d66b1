/*
 * Two listeners keep the console service's lastNotebookVirtualFile in step with the UI. Selecting
 * a notebook that has a console records that notebook and selects its console tab in the Jupyter
 * tool window. Removing that console's tab clears the record. Both listeners read and write this
 * one field of the service.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener

/** When a notebook with a console becomes the selected editor, its console becomes the Jupyter tool window's selected tab. */
internal class JupyterConsoleServiceAddToolWindowListenersClosure(
  private val project: Project,
  private val service: JupyterConsoleService,
) : FileEditorManagerListener {
  override fun selectionChanged(event: FileEditorManagerEvent) {
    // Returns early when no editor is selected or the file is not backed by a notebook.
    val file = event.newEditor?.file?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: return
    val consoleView = service.getConsoleView(file) ?: return
    // This is set only after a console is found, so a notebook without one keeps the previous
    // value.
    service.lastNotebookVirtualFile = file
    getOrCreateJupyterToolWindow(project).contentManager.setSelectedContent(consoleView.getContent())
  }
}

/** A closed console tab is no longer the last used console. */
internal class JupyterConsoleServiceAddToolWindowListenersClosure2(
  private val project: Project,
  private val service: JupyterConsoleService,
) : ContentManagerListener {
  override fun contentRemoved(event: ContentManagerEvent) {
    val lastFile = service.lastNotebookVirtualFile ?: return
    val consoleView = service.getConsoleView(lastFile)
    // The record is also cleared when the service no longer has a console for the file, since the
    // file would then point at no tab.
    if (consoleView == null || consoleView.getContent() === event.content) {
      service.lastNotebookVirtualFile = null
    }
  }
}

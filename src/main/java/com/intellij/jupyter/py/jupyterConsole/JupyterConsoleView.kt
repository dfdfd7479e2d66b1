package com.intellij.jupyter.py.jupyterConsole

import com.intellij.execution.filters.Filter
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * The console of one notebook, a tab of the Jupyter tool window: the history of the console's cells (a temporary notebook
 * shown in a notebook editor) above the editor where the next cell is typed.
 */
class JupyterConsoleView(
  private val project: Project,
  private var title: String,
  private val notebookFile: BackedNotebookVirtualFile,
) : JPanel(BorderLayout()), Disposable {
  private val historyEditor = service<JupyterConsoleService>().createConsoleHistoryEditor(project, notebookFile, this)
  /**
   * An in-memory file that gives the input editor a Python name, e.g. "data.ipynb" gives
   * "data.console.py".
   */
  private val consoleFile: VirtualFile = LightVirtualFile("${notebookFile.file.nameWithoutExtension}.console.py", null, "")
  private val consoleEditor: Editor = EditorFactory.getInstance().createEditor(
    EditorFactory.getInstance().createDocument(""), project, consoleFile, false)
  private val messageFilters = mutableListOf<Filter>()
  private var content: Content? = null

  init {
    // The history editor is disposed with this view; the input editor is released in dispose
    // instead.
    Disposer.register(this, historyEditor)
    add(historyEditor.component, BorderLayout.CENTER)
    add(consoleEditor.component, BorderLayout.SOUTH)
  }

  fun getProject(): Project = project
  fun getTitle(): String = title
  fun getVirtualFile(): VirtualFile = consoleFile
  fun getConsoleEditor(): Editor = consoleEditor
  fun getRealNotebookVirtualFile(): BackedNotebookVirtualFile = notebookFile
  fun getTempNotebookVirtualFile(): BackedNotebookVirtualFile? = historyEditor.editor.getNotebookFileOrNull()

  /** The tab that shows this console, made on first call. */
  fun showPanel(): Content = content ?: ContentFactory.getInstance().createContent(this, title, false).also {
    // Closeable, so closing the tab makes the service's listener forget this console as the last
    // used one.
    it.isCloseable = true
    content = it
  }

  /**
   * Creates the tab on first call, as showPanel does.
   */
  fun getContent(): Content = showPanel()

  fun renameConsoleTab(newTitle: String) {
    title = newTitle
    // Before the tab exists only the title changes; the tab is later created with the new title.
    content?.displayName = newTitle
  }

  /** Output lines of the console go through these filters (links to files of a traceback). */
  fun addMessageFilter(filter: Filter) {
    messageFilters += filter
  }

  override fun dispose() {
    // Editors made by EditorFactory are not disposed through Disposer and must be released here.
    EditorFactory.getInstance().releaseEditor(consoleEditor)
  }
}

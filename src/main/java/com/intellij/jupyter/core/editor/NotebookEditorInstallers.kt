package com.intellij.jupyter.core.editor

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

private val CONTEXT_MENU_INSTALLED = Key<Boolean>("JUPYTER_CONTEXT_MENU_MOUSE_MANAGER")

/** The notebook editor's context menu is the notebook popup group. */
fun installNotebookContextMenuMouseManager(editor: EditorImpl) {
  // The flag is set on every call. The group id replaces any context menu group the editor had.
  editor.putUserData(CONTEXT_MENU_INSTALLED, true)
  (editor as EditorEx).setContextMenuGroupId("JupyterEditorPopupActions")
}

/** Listens to the notebook for the cell views; the plain cell views here read the notebook when asked. */
fun addJupyterListeners(manager: NotebookCellInlayManager) {}

/** Renders markdown cells of a notebook editor (shown as their text here). */
object NotebookMarkdownEditorManager {
  /**
   * Does nothing, so markdown cells keep showing their text.
   */
  fun install(editor: EditorImpl) {}
}

/** The code run in a notebook editor, newest last. */
class JupyterExecutionHistoryProvider {
  /**
   * A copy-on-write list lets readers iterate while a run appends, without locking.
   */
  val history: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

  companion object {
    private val KEY = Key<JupyterExecutionHistoryProvider>("JUPYTER_EXECUTION_HISTORY")

    // The first call installs the provider under the user-data key, and later calls on the same
    // editor return that one.
    fun getOrInstall(editor: Editor): JupyterExecutionHistoryProvider =
      editor.getUserData(KEY) ?: JupyterExecutionHistoryProvider().also { editor.putUserData(KEY, it) }
  }
}

/** Told when a notebook editor is set up (registered under com.intellij.jupyter.notebookEditorCreatedCallback). */
interface NotebookEditorCreatedCallback {
  fun editorCreated(editor: EditorImpl)

  companion object {
    val EP = ExtensionPointName<NotebookEditorCreatedCallback>("com.intellij.jupyter.notebookEditorCreatedCallback")

    // Callbacks run in the extension list's order. An exception from one stops the ones after it.
    fun call(editor: EditorImpl) = EP.extensionList.forEach { it.editorCreated(editor) }
  }
}

/** Watches a project's notebook files for changes on disk, once per project. */
@Service(Service.Level.PROJECT)
class NotebookFileListenerService(private val project: Project) {
  /**
   * Volatile so a value set on one thread is seen by the others.
   */
  @Volatile
  var isInstalled: Boolean = false
    private set

  /**
   * Only marks the service, so calling again changes nothing.
   */
  fun installListenerIfNeeded() {
    isInstalled = true
  }

  companion object {
    fun getInstance(project: Project): NotebookFileListenerService = project.getService(NotebookFileListenerService::class.java)
  }
}

/** Numbers the lines of a notebook editor per cell, so that the marker lines get no number. */
@Service(Service.Level.APP)
class JupyterLineNumberConverterSetter {
  fun setConverterToEditor(editor: EditorImpl) {
    editor.putUserData(PER_CELL_LINE_NUMBERS, true)
  }

  companion object {
    val PER_CELL_LINE_NUMBERS = Key<Boolean>("JUPYTER_PER_CELL_LINE_NUMBERS")

    fun getInstance(): JupyterLineNumberConverterSetter = com.intellij.openapi.components.service()
  }
}

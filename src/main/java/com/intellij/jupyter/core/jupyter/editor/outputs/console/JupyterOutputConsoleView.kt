/*
 * Shows a notebook cell's text output in a console view embedded in the notebook editor. The base
 * console builds its editor lazily. doCreateConsoleEditor changes scrolling and links the new
 * editor to the notebook editor. On the call to getComponent that first builds the editor, the
 * border is cleared, the scrollbar cursors are reset and a context menu is installed.
 * installFilters computes filters off the EDT and applies them on the EDT. Subclasses decide how
 * an output key becomes content.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.console

import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.r.inlays.components.initOutputTextConsole
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.impl.ContextMenuPopupHandler
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.cancelOnDispose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.awt.Cursor

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JScrollBar
import javax.swing.ScrollPaneConstants

/**
 * An embedded console view used for JupyterOutputs.
 */
internal abstract class JupyterOutputConsoleView<KeyT : NotebookOutputDataKey>(
  val notebookEditorImpl: EditorImpl,
  val parentComponent: TextOutputComponentBase<KeyT>
) : ConsoleViewImpl(notebookEditorImpl.project!!, GlobalSearchScope.allScope(notebookEditorImpl.project!!), true, false) {

  override fun getComponent(): JComponent {
    // The editor is still null before super.getComponent builds it, so the setup below runs only
    // on that first call.
    val needToUpdateBorder = editor == null

    val component = super.getComponent()

    // An editor that is not an EditorImpl skips this setup.
    if (needToUpdateBorder)
      (editor as? EditorImpl)?.let {
        it.scrollPane.border = BorderFactory.createEmptyBorder()
        customizeScrollBars(it)

        // install an alternative popup action group
        it.installPopupHandler(object : ContextMenuPopupHandler.ById() {
          // The menu is looked up by this action group id, so renaming the group needs the same
          // change here.
          override fun getActionGroupId(event: EditorMouseEvent) = "JupyterTextOutputPopupActions"
        })
      }
    return component
  }


  override fun doCreateConsoleEditor(): EditorEx {
    val consoleEditor = super.doCreateConsoleEditor() as EditorImpl
    consoleEditor.scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED

    // Linking the console to the notebook editor here runs once, at the moment the editor is
    // created.
    setupTextConsole(notebookEditorImpl, consoleEditor)

    return consoleEditor
  }

  /**
   * TextOutputComponentBase calls this when the data key changes, and again right after the
   * console is created.
   */
  abstract fun setContent(outputDataKey: KeyT)

  fun installFilters() {
    // The job is cancelled when this view is disposed.
    launchBackground {
      // Filters are computed inside a read action, off the EDT.
      val filters = readAction { loadFilterList() }

      withContext(Dispatchers.EDT, JupyterOutputConsoleViewInstallFiltersJobClosure1x1(this@JupyterOutputConsoleView, filters))
    }.cancelOnDispose(this)
  }

  /** By default, try to load all filters */
  protected open fun loadFilterList(): List<Filter> = (ConsoleViewUtil.computeConsoleFilters(project, this, GlobalSearchScope.allScope(project)))


  private fun setupTextConsole(editor: EditorImpl, consoleEditor: EditorImpl) {
    // This view is the listener's parent disposable, so the listener is removed when the view is
    // disposed.
    consoleEditor.getFoldingModel().addListener(
        JupyterOutputConsoleViewSetupTextConsoleClosure(consoleEditor, this),
        this
    )

    editor.initOutputTextConsole(consoleEditor, 5)
  }

  /**
   * Sets the default cursor on both scroll bars.
   */
  private fun customizeScrollBars(editor: EditorImpl) {
    val verticalScrollBar = editor.scrollPane.verticalScrollBar
    val horizontalScrollBar = editor.scrollPane.horizontalScrollBar

    // Ensure consistent cursor behavior
    verticalScrollBar.setScrollbarCursor()
    horizontalScrollBar.setScrollbarCursor()
  }

  private fun JScrollBar.setScrollbarCursor() {
    cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
  }
}

/*
 * Wraps a TextEditor as a Jupyter notebook editor. Any FileEditor call not overridden here goes
 * straight to the wrapped editor, and the two factory functions add context and gutter menus and,
 * outside viewer mode, a settings subscription. getState saves the notebook view into a
 * JupyterEditorState: folded markdown sections, output sizes and scrolling, and the scroll
 * position. setState puts that view back onto the cell inlays and waits to restore the position
 * until the editor is loaded or first shown. On a remote dev host, getState returns only the plain
 * text state and setState does nothing.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.codeHighlighting.BackgroundEditorHighlighter
import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.idea.AppMode
import com.intellij.jupyter.core.editor.NotebookCefHealthManager
import com.intellij.jupyter.core.editor.NotebookToolbarManager
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.editor.settings.JUPYTER_SETTINGS_TOPIC
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterSettingsChangeListener
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterFileEditorToolbar
import com.intellij.jupyter.core.jupyter.ui.BalloonStyle
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorModeListenerAdapter
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.EditorCellOutputSize
import com.intellij.notebooks.visualization.ui.NotebookPositionKeeper
import com.intellij.notebooks.visualization.ui.getNotebookEditor
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import com.intellij.openapi.fileEditor.FileEditorWithTextEditors
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.AsyncEditorLoader
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.asSafely
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.update.UiNotifyConnector

import java.beans.PropertyChangeListener

import javax.swing.JComponent

import org.jetbrains.annotations.Nls

/**
 * `TextEditor by textEditor` forwards every member not overridden below. The private constructor
 * means instances come only from the companion factories, and each factory registers the wrapped
 * editor for disposal.
 */
class JupyterFileEditor private constructor(
  private val textEditor: TextEditor
) : TextEditor by textEditor, JupyterSettingsChangeListener, FileEditorWithTextEditors {

  companion object {
    fun createJupyterFileEditor(project: Project, textEditor: TextEditor): JupyterFileEditor {
      val res = JupyterFileEditor(textEditor)
      // Making textEditor a child disposable means that disposing the wrapper also disposes the
      // text editor.
      Disposer.register(res, textEditor)
      runCatching {
        // In notebook viewer mode the custom menus and the settings subscription are both skipped.
        if (!JupyterConsoleUtil.isNotebookViewerMode(textEditor.editor)) {
          // asSafely yields null when the editor is not an EditorEx, and the menus are then left
          // as they were.
          res.editor.asSafely<EditorEx>()?.also {
            it.setContextMenuGroupId("JupyterEditorPopupActions")
            (ActionManager.getInstance().getAction("JupyterEditorGutterPopupActions") as? ActionGroup)?.let { popup ->
              it.gutterComponentEx.setGutterPopupGroup(popup)
            }
          }
          // The connection is bound to res, so the subscription ends when the wrapper is disposed.
          project.messageBus.connect(res).subscribe(JUPYTER_SETTINGS_TOPIC, res)
        }
      }.onFailure {
        // On failure the half-built wrapper is disposed, and through the registration above the
        // text editor with it. Any error from disposal is added as suppressed to the original
        // exception, which is then rethrown.
        kotlin.runCatching { Disposer.dispose(res) }.exceptionOrNull()?.let { err -> it.addSuppressed(err) }
        throw it
      }
      return res
    }

    /**
     * Works like createJupyterFileEditor but uses the console menu groups, has no viewer-mode
     * check and does not subscribe to settings.
     */
    fun createConsoleHistoryJupyterFileEditor(
      originalEditor: TextEditor
    ): JupyterFileEditor {
      val res = JupyterFileEditor(originalEditor)
      Disposer.register(res, originalEditor)
      runCatching {
        res.editor.asSafely<EditorEx>()?.also {
          it.setContextMenuGroupId("JupyterConsoleEditorPopupActions")
          (ActionManager.getInstance().getAction("JupyterConsoleEditorGutterPopupActions") as? ActionGroup)?.let { popup ->
            it.gutterComponentEx.setGutterPopupGroup(popup)
          }
        }
      }.onFailure {
        kotlin.runCatching { Disposer.dispose(res) }.exceptionOrNull()?.let { err -> it.addSuppressed(err) }
        throw it
      }
      return res
    }
  }

  /**
   * This panel wraps the text editor's component and is what getComponent returns.
   */
  private val jComponent = JBUI.Panels.simplePanel(textEditor.component)

  init {
    // The mode listener is installed only when not running as a remote dev host.
    if (!AppMode.isRemoteDevHost()) {
      NotebookEditorModeListenerAdapter.setupForEditor(editor)
    }
    NotebookCefHealthManager.install(this, editor)
  }

  /**
   * This is null when no toolbar manager is attached to the editor.
   */
  val jupyterFileEditorToolbar: JupyterFileEditorToolbar?
    get() = NotebookToolbarManager.get(editor)?.jupyterFileEditorToolbar

  override fun getComponent(): JComponent {
    return jComponent
  }

  override fun isModified(): Boolean = textEditor.isModified

  override fun getFile(): VirtualFile {
    // For a BackedVirtualFile this reports its origin file; any other file is returned as the text
    // editor's own file.
    return (textEditor.file as? BackedVirtualFile)?.originFile ?: textEditor.file
  }

  override fun getEmbeddedEditors(): List<Editor> {
    return listOf(textEditor.editor)
  }

  /**
   * Unlike getFile, this returns the wrapped editor's file without unwrapping a backed file.
   */
  fun getNotebookFile(): VirtualFile {
    return textEditor.file
  }

  override fun getBackgroundHighlighter(): BackgroundEditorHighlighter? {
    return textEditor.backgroundHighlighter
  }

  override fun getStructureViewBuilder(): StructureViewBuilder? {
    return textEditor.structureViewBuilder
  }

  override fun getState(level: FileEditorStateLevel): FileEditorState {
    if (AppMode.isRemoteDevHost()) {
      return textEditor.getState(level)
    }

    // The `!!` throws if no cell inlay manager is attached to the editor.
    val manager = NotebookCellInlayManager.get(this.editor)!!
    val cells = manager.getCells()

    // These are indices into the full cell list, not just markdown cells. For example, cells
    // [code, folded markdown, unfolded markdown] give [1].
    val collapsedSections = cells
        .mapIndexed { index, it ->
          if (it.type == NotebookCellLines.CellType.MARKDOWN) {
            if (it.getExtension(MarkdownEditorCell::class)?.sectionFolded?.get() == true) index
            else null
          }
          else null
        }
        .filterNotNull()

    // There is one CellState per cell, in cell order, so setState can match them back by index.
    val cellStates: List<JupyterEditorState.CellState> = cells
        .map { cell ->
          val scrollingEnabled = cell.outputs.scrollingEnabled.get()
          // Output states are kept in output order, and each copies size, resized, collapsed and
          // maximized from the output's current size value.
          val outputStates = cell.outputs.outputs.get().map { output ->
            JupyterEditorState.OutputState(output.size.get().size, output.size.get().resized, output.size.get().collapsed, output.size.get().maximized)
          }
          JupyterEditorState.CellState(JupyterEditorState.OutputsState(scrollingEnabled, outputStates))
        }

    val position = getNotebookEditor(this.editor).editorPositionKeeper.getPosition()

    return JupyterEditorState(textEditor.getState(level), collapsedSections, cellStates, position)
  }

  override fun setState(state: FileEditorState) {
    // This overload restores the state with exactState set to false.
    setState(state, false)
  }

  override fun setState(state: FileEditorState, exactState: Boolean) {
    // On a remote dev host even the text part of the state is ignored.
    if (AppMode.isRemoteDevHost()) {
      return
    }

    if (state is JupyterEditorState) {
      textEditor.setState(state.textEditorState, exactState)

      val manager = NotebookCellInlayManager.get(editor)!!
      val cells = manager.getCells()

      cells.forEachIndexed { index, cell ->
        if (cell.type == NotebookCellLines.CellType.MARKDOWN) {
          // A markdown cell is folded if its index was saved and unfolded otherwise, which clears
          // any folds not in the state. Saved indices that now point at non-markdown cells have no
          // effect.
          if (index in state.collapsedSections.toSet()) {
            cell.getExtension(MarkdownEditorCell::class)?.section?.fold()
          }
          else {
            cell.getExtension(MarkdownEditorCell::class)?.section?.unfold()
          }

        }
      }

      state.cellStates.forEachIndexed { index, stateCellState ->
        if (index < cells.size) {
          val cell = cells[index]
          stateCellState.outputs?.let { outputs ->
            cell.outputs.scrollingEnabled.set(outputs.scrollingEnabled)
            // zip stops at the shorter list, so extra saved outputs or extra live outputs are
            // skipped.
            outputs.items?.zip(cell.outputs.outputs.get())?.forEach { (stateOutputState, output) ->
              output.size.set(EditorCellOutputSize(stateOutputState.size, stateOutputState.collapsed, stateOutputState.maximized, stateOutputState.resized))
            }
          }
        }
      }

      state.position?.let { position ->
        if (AsyncEditorLoader.isEditorLoaded(editor)) {
          getNotebookEditor(editor).editorPositionKeeper.restorePosition(adjustPosition(position))
        }
        else {
          UiNotifyConnector.doWhenFirstShown(editor.contentComponent) {
            // The editor may be disposed before it is ever shown, so the restore is skipped in
            // that case.
            if (!editor.isDisposed) {
              getNotebookEditor(editor).editorPositionKeeper.restorePosition(adjustPosition(position))
            }
          }
        }
      }
    }
    else {
      textEditor.setState(state, exactState)
    }
  }

  /**
   * fix edge case position restore when we restore the position that is half scrolled
   */
  private fun adjustPosition(position: NotebookPositionKeeper.Position): NotebookPositionKeeper.Position {
    // A negative viewportShift means the top line is partly scrolled out of view. Only shifts
    // larger than one line height are checked: with lineHeight 20, a shift of -30 is checked,
    // while -10 returns the position unchanged.
    return if (-position.viewportShift > editor.lineHeight) { // adjust only crossed lines
      val logicalPosition = editor.offsetToLogicalPosition(position.topLeftCornerOffset)
      val visualPosition = editor.logicalToVisualPosition(logicalPosition)

      val linePoint = editor.visualPositionToXY(visualPosition)
      val nextLinePoint = editor.visualPositionToXY(VisualPosition(visualPosition.line + 1, visualPosition.column))

      // If the shift carries past the next visual line, the shift is reset to 0 so the offset's
      // line sits at the top. For example, line y 100, next line y 120 and shift -30 give 130 >
      // 120, so the shift becomes 0. A tall line whose next line starts at y 200 keeps its shift.
      if (linePoint.y - position.viewportShift > nextLinePoint.y) {
        return NotebookPositionKeeper.Position(position.topLeftCornerOffset, 0)
      }
      else {
        position
      }
    }
    else {
      position
    }
  }

  /**
   * Settings changes are received through the subscription made in createJupyterFileEditor but are
   * not acted on.
   */
  override fun settingsChanged(before: JupyterSettings, after: JupyterSettings) {
  }

  /**
   * The wrapped editor is disposed through the Disposer registration, so nothing else is released
   * here.
   */
  override fun dispose() {
  }

  override fun getEditor(): Editor {
    return textEditor.editor
  }

  override fun canNavigateTo(navigatable: Navigatable): Boolean {
    return textEditor.canNavigateTo(navigatable)
  }

  override fun navigateTo(navigatable: Navigatable) {
    textEditor.navigateTo(navigatable)
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    return textEditor.preferredFocusedComponent
  }

  @Nls(capitalization = Nls.Capitalization.Title)
  override fun getName(): String {
    return textEditor.name
  }

  override fun isValid(): Boolean {
    return textEditor.isValid
  }

  override fun addPropertyChangeListener(listener: PropertyChangeListener) {
    textEditor.addPropertyChangeListener(listener)
  }

  override fun removePropertyChangeListener(listener: PropertyChangeListener) {
    textEditor.removePropertyChangeListener(listener)
  }

  /**
   * User data is read from the wrapped editor, so keys are shared between it and this wrapper.
   */
  override fun <T> getUserData(key: Key<T>): T? {
    return textEditor.getUserData<T>(key)
  }

  override fun <T> putUserData(key: Key<T>, value: T?) {
    // User data is written to the wrapped editor, so a value put here is visible through either
    // object.
    textEditor.putUserData(key, value)
  }

  /**
   * This does nothing when no toolbar is attached, and the balloon style defaults to ERROR.
   */
  fun showServerBalloon(@NlsContexts.DialogMessage text: String, balloonStyle: BalloonStyle = BalloonStyle.ERROR) {
    jupyterFileEditorToolbar?.notifyServerChooserBalloon(text, balloonStyle)
  }
}

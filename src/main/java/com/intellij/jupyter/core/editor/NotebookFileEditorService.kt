/*
 * Wires a newly created notebook editor: it returns early unless the editor has a backing notebook
 * file and a loaded notebook, then installs file-save listening, cell lines, trust, web outputs,
 * appearance and gutter settings. Visual parts such as inlays, hover, selection and execution
 * detectors, toolbars, markdown editing and drop handling are installed only when not running as a
 * remote development host. It ends by switching the editor to command mode, registering execution
 * history, the initialization flag and session watching, and disabling code lens.
 */
package com.intellij.jupyter.core.editor

import com.intellij.idea.AppMode
import com.intellij.jupyter.core.core.impl.actions.NotebookCellDropHandler
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.core.impl.file.singleFile.JupyterFileSaveChangeListener
import com.intellij.jupyter.core.editor.markdown.MarkdownNotebookPostprocessor
import com.intellij.jupyter.core.editor.ui.NotebookCellMarkerDecorator
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookConnectionListener
import com.intellij.jupyter.core.jupyter.connections.execution.notifier.JupyterCellRunUserNotifier
import com.intellij.jupyter.core.jupyter.editor.JupyterEditorInitializationFlag
import com.intellij.jupyter.core.jupyter.editor.JupyterIntervalPointerChangeListener
import com.intellij.jupyter.core.jupyter.editor.controllers.above.JupyterAboveCellToolbarManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.editor.providers.execution.NotebookEditorCellExecutionDetector
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.trust.JupyterNotebookTrustManager
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.NotebookEditorAppearanceProvider
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.ui.DecoratedEditor
import com.intellij.notebooks.visualization.ui.NotebookVisibleCellsBatchUpdater
import com.intellij.notebooks.visualization.ui.providers.bounds.JupyterBoundsChangeHandler
import com.intellij.notebooks.visualization.ui.providers.hover.NotebookEditorCellHoverDetector
import com.intellij.notebooks.visualization.ui.providers.scroll.NotebookEditorScrollEndDetector
import com.intellij.notebooks.visualization.ui.providers.selection.NotebookEditorCellSelectionDetector
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.EditorMarkupModelImpl
import com.intellij.util.PlatformUtils

/**
 * Holds no state; getInstance returns the shared application-level instance.
 */
@Service
class NotebookFileEditorService {
  fun onNotebookFileEditorCreated(editor: EditorImpl) {
    val backedFile = editor.notebookFileOrNull ?: return

    if (PlatformUtils.isJetBrainsClient()) {
      // On the JetBrains client the backed virtual file is loaded and tied to the editor's
      // disposable, so it is released together with the editor.
      BackedNotebookVirtualFile.getOrLoadForDisposable(backedFile.file, editor.disposable)
    }

    // Everything below needs the notebook model; without it the editor gets none of the notebook
    // components.
    if (editor.notebookOrNull == null) return //todo handle error editor

    JupyterFileSaveChangeListener.setup(editor)

    NotebookCellLinesProvider.install(editor)
    JupyterNotebookTrustManager.install(editor)
    JupyterWebOutputApi.install(editor)
    if (!AppMode.isRemoteDevHost()) {
      NotebookCellMarkerDecorator.attach(editor)
    }
    JupyterIntervalPointerChangeListener.install(editor)

    NotebookEditorAppearanceProvider.install(editor)

    setupGutter(editor)

    // To try enable cell selection model as soon as possible
    editor.getCellSelectionModel()

    // Remote development hosts skip every UI component in this block, including the inlay manager,
    // so none of the listeners wired to it are set up there.
    if (!AppMode.isRemoteDevHost()) {
      JupyterCellRunUserNotifier.install(editor)
      JupyterAboveCellToolbarManager.install(editor)
      JupyterBoundsChangeHandler.install(editor)
      // The detectors and batch updater are installed inside the also block, so they are in place
      // before initialize() is called on the manager.
      val notebookCellInlayManager = NotebookCellInlayManager.install(editor, inlayRenderers = listOf(MarkdownNotebookPostprocessor())).also { notebookCellInlayManager ->
        DecoratedEditor.install(editor, notebookCellInlayManager)
        NotebookEditorCellHoverDetector.install(notebookCellInlayManager)
        NotebookEditorCellSelectionDetector.install(notebookCellInlayManager)
        NotebookEditorCellExecutionDetector.install(notebookCellInlayManager)
        NotebookEditorScrollEndDetector.install(editor)
        NotebookVisibleCellsBatchUpdater.install(editor)
        notebookCellInlayManager.initialize()
      }
      NotebookCellMarkerDecorator.attach(editor)
      NotebookToolbarManager.install(editor)
      // Receives the same inlay manager that install returned, since also yields its receiver.
      addJupyterListeners(notebookCellInlayManager)
      NotebookMarkdownEditorManager.install(editor)
      NotebookCellDropHandler.install(editor)
    }

    installNotebookContextMenuMouseManager(editor)
    editor.setMode(NotebookEditorMode.COMMAND)

    JupyterExecutionHistoryProvider.getOrInstall(editor)
    JupyterEditorInitializationFlag.install(editor)
    NotebookEditorCreatedCallback.call(editor)
    NotebookExecutionInfo.install(editor)
    JupyterRestoreRemoteSessionWatch.install(editor)

    // The project-level file listener is requested for each editor that has a project; editors
    // without a project skip it.
    editor.project?.let { NotebookFileListenerService.getInstance(it).installListenerIfNeeded() }

    // Code lens is turned off for notebook editors through the markup model's user-data flag.
    editor.putUserData(EditorMarkupModelImpl.DISABLE_CODE_LENS, true)
    JupyterNotebookConnectionListener.initFor(editor)
  }

  private fun setupGutter(editor: EditorImpl) {
    // Line numbers are drawn after gutter icons, and the gutter background is left unpainted.
    editor.settings.isLineNumbersAfterIcons = true

    val gutter = editor.gutterComponentEx
    gutter.setPaintBackground(false)

    JupyterLineNumberConverterSetter.getInstance().setConverterToEditor(editor)
  }

  companion object {
    fun getInstance(): NotebookFileEditorService = service<NotebookFileEditorService>()
  }
}

/*
 * Keeps one toolbar manager per notebook editor that is not a viewer, stored in the editor's user
 * data. Unless the editor is view-only, it places a file editor toolbar above the editor whenever
 * the editor component is reparented.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterFileEditorToolbar
import com.intellij.jupyter.core.jupyter.ui.onComponentHierarchyChanged
import com.intellij.jupyter.core.premium.jupyterFeatureAvailabilityChecker
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key

import javax.swing.JComponent

import java.awt.BorderLayout

internal class NotebookToolbarManager private constructor(private val editor: Editor) {
  companion object {
    private val NOTEBOOK_TOOLBAR_MANAGER: Key<NotebookToolbarManager> = Key("NOTEBOOK_TOOLBAR_MANAGER")

    fun install(editor: EditorImpl) {
      if (JupyterConsoleUtil.isNotebookViewerMode(editor) || editor.isViewer) return
      // A second install on the same editor is ignored, so at most one manager and one hierarchy
      // listener exist per editor.
      if (editor.getUserData(NOTEBOOK_TOOLBAR_MANAGER) != null) return
      val toolbarManager = NotebookToolbarManager(editor)
      editor.putUserData(NOTEBOOK_TOOLBAR_MANAGER, toolbarManager)
    }

    fun get(editor: Editor): NotebookToolbarManager? = editor.getUserData(NOTEBOOK_TOOLBAR_MANAGER)
  }

  var jupyterFileEditorToolbar: JupyterFileEditorToolbar? = null
    private set

  init {
    if (!editor.jupyterFeatureAvailabilityChecker.isViewOnly) {
      val editorComponent = editor.component
      editorComponent.onComponentHierarchyChanged { event ->
        val parentBorderPanel = event.changedParent?.parent as? JComponent ?: return@onComponentHierarchyChanged

        if (jupyterFileEditorToolbar?.parent != parentBorderPanel) {
          // Created once and reused; adding it to a new panel moves it, since a Swing component
          // has only one parent.
          jupyterFileEditorToolbar =
            jupyterFileEditorToolbar ?: JupyterFileEditorToolbar(editor.contentComponent)

          // Placed in the NORTH region, so the target panel is expected to use BorderLayout.
          parentBorderPanel.add(jupyterFileEditorToolbar, BorderLayout.NORTH)
        }
      }
    }
  }
}

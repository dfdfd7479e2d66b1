/*
 * Builds the data-input toolbar panel shown on a notebook cell, which holds two popup actions: one
 * chooses the data source and one sets the variable name. The file name, table info and variable
 * name wrappers are created once in init from the matching notebook cell. The same instances are
 * handed to the toolbar actions. The panel is also a native drag-and-drop target: a dropped file
 * that passes the checks writes its path into the shared file name holder.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDNativeTarget
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.createFilePath
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.ui.SteadyUIPanel
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Cursor
import java.awt.FlowLayout
import java.io.File

internal class JupyterDnDToolbarPanel(
  private val editor: EditorImpl,
  cell: EditorCell,
) : SteadyUIPanel(DndToolBarPanelUI(editor)), DnDNativeTarget {

  private val cellFileName: JupyterDataInputFileName
  private val cellTableInfo: JupyterDataInputTableInfo
  private val variableName: JupyterDataInputVariableName

  init {
    val file = editor.notebookFile
    val notebook = file.notebook
    // The editor cell's ordinal indexes the notebook cell, so the wrappers read and write that
    // cell's data.
    val notebookCell = notebook.getCell(cell.interval.ordinal)
    cellFileName = JupyterDataInputFileName(notebookCell)
    cellTableInfo = JupyterDataInputTableInfo(notebookCell)

    variableName = JupyterDataInputVariableName(notebookCell, notebook.language)

    val actionGroup = DefaultActionGroup(JupyterDataInputSelectPopupAction(editor, cellFileName, cellTableInfo),
                                         JupyterDataInputVariablePopup(editor, variableName, JupyterDataInputVariableName.nameGenerator))
    val manager = ActionManager.getInstance()
    val toolbar: ActionToolbar = manager.createActionToolbar("EditorTab", actionGroup, true)


    isOpaque = false
    layout = FlowLayout(FlowLayout.LEFT, 0, 0)

    toolbar.component.isOpaque = false
    toolbar.component.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
    toolbar.component.border = null
    // Lets the toolbar actions take their data context from the editor rather than from this
    // panel.
    toolbar.targetComponent = this.editor.contentComponent


    add(toolbar.component)
  }

  override fun drop(event: DnDEvent) {
    // Only the first dropped file that yields a path is used. If no file does, the cell is left
    // unchanged.
    val fileName = extractFilesFromDnDEvent(event).firstNotNullOfOrNull { getDndFilePathOrNull(it) } ?: return
    cellFileName.set(fileName)
    revalidate()
  }

  /**
   * Returns null for directories or missing files, for extensions no table-data handler in this
   * notebook accepts, or when the editor lacks a project or virtual file.
   */
  private fun getDndFilePathOrNull(file: File): String? {
    if (!file.isFile) return null
    val notebookFile = editor.getNotebookFileOrNull()
    val tableDataFileDropHandler = notebookFile?.let {
      TableDataFileDropHandler.findApplicable(it.notebook, file.extension)
    }
    if (tableDataFileDropHandler == null) return null

    val project = editor.project ?: return null
    val virtualFile = editor.virtualFile ?: return null

    return createFilePath(file, virtualFile, project)
  }

  /**
   * Accepts any event that carries at least one file. Checks on file type and handler happen only
   * in drop.
   */
  override fun update(event: DnDEvent): Boolean {
    val fileList = extractFilesFromDnDEvent(event)
    if (fileList.isEmpty()) return false
    event.setHighlighting(this, 1)
    event.isDropPossible = true
    return true
  }

}

/*
 * Holds one table output of a notebook cell as a Swing panel. addData resolves the backing
 * notebook and derives a tab name. A pooled thread then builds the inlay panel info and command
 * executor, and registers the table with DSTableDataManager, keeping the returned id. Replacing
 * the data or disposing the component removes the registered table through cleanCurrentData. The
 * volatile disposed flag is checked around the background registration, so a table registered
 * during disposal is still removed.
 */
package com.intellij.jupyter.tables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.scientific.tables.DataId
import com.intellij.scientific.tables.api.DSTableOutputData
import com.intellij.scientific.tables.editor.DEFAULT_EDITOR_TAB_NAME

import java.awt.BorderLayout
import java.awt.event.ContainerListener

import javax.swing.JPanel

class JupyterTableOutputComponent(val editor: EditorImpl) : JPanel(BorderLayout()), Disposable, UiDataProvider {
  /**
   * Id from the table manager. It is written on a pooled thread and read elsewhere, hence
   * volatile.
   */
  @Volatile
  private var dataId: DataId? = null
  @Volatile
  private var disposed = false
  /**
   * Set on each addData call that passes its checks, before any background work.
   */
  var dataKey: JupyterTableOutputDataKey? = null
  /**
   * Turns false once addData passes its checks and is never reset here.
   */
  var isEmpty = true

  init {
    isOpaque = false
    isFocusable = true
  }

  fun addData(editor: EditorImpl,
              newData: JupyterTableOutputDataKey,
              isDynamicTable: Boolean,
              isLastComponent: Boolean,
              containerListener: ContainerListener
  ) {
    val project = editor.project ?: return
    val file = editor.virtualFile ?: return
    val notebookFile = BackedNotebookVirtualFile.takeIfBacked(file) ?: return
    dataKey = newData
    // The previous table is removed before the new one is loaded.
    if (dataId != null) {
      cleanCurrentData()
    }
    // The key's own execution count wins over the cell's. For notebook "nb.ipynb" and count 7, the
    // tab is "nb: Out 7". Without a count, the default tab name is used.
    val executionCount = newData.executionCount
                         ?: notebookFile.notebook.getCell(newData.cellOrdinal).executionCount
    val tabName = executionCount?.let { "Out $it" }
                  ?: DEFAULT_EDITOR_TAB_NAME
    val editorTabName = "${notebookFile.file.nameWithoutExtension}: $tabName"
    isEmpty = false
    ApplicationManager.getApplication().executeOnPooledThread {
      if (disposed)
        return@executeOnPooledThread
      // If the inlay manager has no such cell, no table is registered.
      val editorCell = NotebookCellInlayManager.get(editor)?.getCell(newData.cellOrdinal) ?: return@executeOnPooledThread
      val panelInfo = JupyterInlayPanelInfo(this, editor, { editorCell.interval.lines }, isLastComponent)
      // Checked again before the panel info is tied to this component's disposal.
      if (disposed)
        return@executeOnPooledThread
      Disposer.register(this, panelInfo)
      panelInfo.mainPanel.addContainerListener(containerListener)
      val commandExecutor = JupyterTableCommandExecutor(project, notebookFile, editorCell.intervalPointer, editor)
      // A variable name exists only when there is an execution count.
      val varName = executionCount?.let { getContentName(it) }
      val outputData = DSTableOutputData(varName, editorTabName, newData.data, newData.dataType)
      dataId = DSTableDataManager.getInstance(project).addNewTableData(project, commandExecutor, outputData, panelInfo, isDynamicTable)
      // A disposal while the table loaded found no id to remove; the table is removed here instead.
      if (disposed)
        cleanCurrentData()
    }
  }

  /**
   * Returns null until the background registration has stored an id.
   */
  fun getDimensionText(): String? {
    val project = editor.project ?: return null
    val dataId = dataId ?: return null
    return DSTableDataManager.getInstance(project).getDimensionText(dataId)
  }

  /**
   * Removal goes through the editor's project manager. The id is cleared even when there is no
   * project.
   */
  private fun cleanCurrentData() {
    dataId?.let {
      editor.project?.let { project ->
        DSTableDataManager.getInstance(project).removeData(it)
      }
    }
    dataId = null
  }

  override fun dispose() {
    // Set before the cleanup, so a table registered meanwhile is removed by one side or the other.
    disposed = true
    cleanCurrentData()
  }

  /**
   * Data lookups from inside this panel find no editor.
   */
  override fun uiDataSnapshot(sink: DataSink) {
    sink.setNull(CommonDataKeys.EDITOR)
  }
}

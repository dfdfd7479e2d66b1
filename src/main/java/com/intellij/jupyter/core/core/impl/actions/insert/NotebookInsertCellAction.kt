/*
 * Inserts an empty cell of the given type next to the selected cell, or relative to the cell count
 * when nothing is selected. It switches the editor to edit mode, then selects the new cell and
 * scrolls to it. Availability comes from an updater derived from jupyterActionUpdater. That
 * updater adds one check: the editor supports cell selection and can build this kind of cell.
 * Subclasses change availability by overriding createActionUpdater and change placement through
 * forceInsertDirection. They can react to a new cell in onCellInserted.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.RequiresCellViewUpdate
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.setMarkdownRendered
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLines.CellType
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

open class NotebookInsertCellAction(protected open val cellType: CellType,
                                    protected open val customHeader: String? = null)
  : DumbAwareAction(), JupyterEditorAction, RequiresCellViewUpdate, ActionRemoteBehaviorSpecification.Frontend {
  /**
   * Built once during construction. Because createActionUpdater is open, an override runs before
   * the subclass's own properties are initialized.
   */
  private val actionUpdater = createActionUpdater()

  /**
   * update runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Used by subclasses to override insert direction irrespectively of the value from [NotebookDataContext.NOTEBOOK_CELL_INSERT_ABOVE]
   * (or lack of it).
   */
  protected open val forceInsertDirection: ActionDestination? = null

  /**
   * Final, so subclasses adjust availability only through createActionUpdater. When the context
   * supplies SHOW_TEXT, it is passed on to the toolbar presentation.
   */
  final override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
    event.getData(NotebookDataContext.SHOW_TEXT)?.let{
      event.presentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, it)
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    val editor = NotebookDataContext.getNotebookEditor(event.dataContext) ?: return
    // Edit mode is set before the checks below, so it stays set even if the action returns early.
    setMode(editor, NotebookEditorMode.EDIT)

    val inlayManager = NotebookCellInlayManager.get(editor) ?: return
    val helper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return

    // Used to check insertion, use correct header if presented.
    val cellText = helper.makeCell("", cellType, customHeader) ?: return

    val existingCellOrdinal = NotebookDataContext.getSelectedCellInterval(event.dataContext)?.ordinal ?: inlayManager.cells.count()

    // When the context does not say, the cell goes below.
    val insertDirectionFromData =
      event.dataContext.getData(NotebookDataContext.NOTEBOOK_CELL_INSERT_ABOVE)?.let { isAbove ->
        if (isAbove) ActionDestination.UP else ActionDestination.DOWN
      } ?: ActionDestination.DOWN

    val insertDirection = forceInsertDirection ?: insertDirectionFromData

    // Example: with the selected cell at ordinal 2, UP inserts at 2 and pushes the old cell down;
    // DOWN inserts at 3.
    val newCellOrdinal = if (insertDirection == ActionDestination.UP) existingCellOrdinal else existingCellOrdinal + 1

    // The block receives the inserted cell's interval and configures the new cell.
    addNewCell(event, cellText, newCellOrdinal) { cellInterval ->
      onCellInserted(editor, cellInterval)

      val editorCell = inlayManager.getCell(cellInterval.ordinal)
      // The new cell starts unrendered, so a markdown cell opens as editable text.
      editorCell.setMarkdownRendered(false)

      editor.cellSelectionModel?.selectSingleCell(cellInterval)
      NotebookCellLinesEditorUtils.scrollTo(editor, cellInterval.lines.first, ScrollType.MAKE_VISIBLE)
    }

    // Refreshes the cells on both sides of the insertion point. For example, newCellOrdinal 3
    // updates ordinals 2 and 3.
    updateAffectedCells(editor, listOf(newCellOrdinal - 1, newCellOrdinal))

    FeatureUsageTracker.getInstance().triggerFeatureUsed("jupyter.add.cell")
  }

  /**
   * Called after insertion of a new cell.
   */
  protected open fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
  }

  /**
   * Repeats the makeCell dry run from actionPerformed, so the action is unavailable wherever
   * insertion would stop at that step.
   */
  open fun createActionUpdater(): JupyterActonUpdater =
    jupyterActionUpdater.derive { addEnabledAndVisibleProvider { _, event ->
                   val editor = NotebookDataContext.getNotebookEditor(event.dataContext)
                   editor != null && editor.hasCellSelectionModelSupport && NotebookCellLinesEditHelper.getOrNull(editor)?.makeCell("", cellType, customHeader) != null
                   } }
}

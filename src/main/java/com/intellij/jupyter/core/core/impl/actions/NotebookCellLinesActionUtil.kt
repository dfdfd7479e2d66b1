/*
 * Provides helpers for notebook cell actions: resolving the notebook editor, its cell lines and
 * cell selection model from a data context, then moving, merging, pasting and splitting cells,
 * growing or shrinking the selection, and picking a new primary cell after a removal. Cell edits
 * are done on the document text: new text is inserted and old ranges are deleted, and the interval
 * pointers from NotebookIntervalPointerFactory are swapped so that they follow moved content.
 * Undoable actions are registered with UndoManager next to the document edits. Jupyter cell data
 * is read through getUpdatedJupyterFile, which commits the document first so that the notebook
 * model matches the text.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.notebookPsiFile
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.jupyter.core.jupyter.nbformat.tagsUpdated
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getContentText
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import kotlin.text.drop

object NotebookCellLinesActionUtil {
  /**
   * Looks up the run handler by the language of the notebook PSI file and calls it; if there is no
   * such file or no handler for that language, nothing happens.
   */
  fun withRunActionsHandler(event: DataContext, handler: (NotebookEditorRunActionsHandler, DataContext) -> Unit) {
    val notebookPsiFile = event.notebookPsiFile ?: return
    val actionsHandler = NotebookEditorRunActionsHandler.forLanguage(notebookPsiFile.language) ?: return
    handler(actionsHandler, event)
  }

  /**
   * The callback runs only when the notebook editor supports a cell selection model and that model
   * is non-null; otherwise the call does nothing.
   */
  fun withCellLinesAndSelection(
    event: AnActionEvent,
    func: (editor: EditorImpl,
           cellLines: NotebookCellLines,
           selection: NotebookCellSelectionModel,
    ) -> Unit,
  ) {
    val dataContext = event.dataContext
    val editor = NotebookDataContext.getNotebookEditor(dataContext)?.takeIf { it.hasCellSelectionModelSupport } ?: return
    val cellLines = NotebookCellLines.get(editor)
    val selectionModel = editor.cellSelectionModel ?: return
    func(editor, cellLines, selectionModel)
  }

  /**
   * Same as the AnActionEvent overload, for callers that already hold a DataContext.
   */
  fun withCellLinesAndSelection(
    dataContext: DataContext,
    func: (editor: EditorImpl,
           cellLines: NotebookCellLines,
           selection: NotebookCellSelectionModel,
    ) -> Unit,
  ) {
    val editor = NotebookDataContext.getNotebookEditor(dataContext)?.takeIf { it.hasCellSelectionModelSupport } ?: return
    val cellLines = NotebookCellLines.get(editor)
    val selectionModel = editor.cellSelectionModel ?: return
    func(editor, cellLines, selectionModel)
  }

  /**
   * Refreshes outputs, resets the execution status and refreshes tags for the cell at this
   * ordinal; it is skipped when there is no notebook, no pointer factory, or no pointer at that
   * index.
   */
  fun updateCell(editor: Editor, index: Int) {
    val notebook = editor.notebookOrNull ?: return
    val ptrFactory = NotebookIntervalPointerFactory.getOrNull(editor) ?: return
    val cellPointer = ptrFactory.getForOrdinalIfExists(index)
    if (cellPointer != null) {
      notebook.outputUpdated(cellPointer)
      notebook.listeners.cellExecutionListeners.multicaster.executionStatusReset(cellPointer, editor.notebookFile)
      notebook.tagsUpdated(cellPointer)
    }
  }

  @RequiresWriteLock
  fun shiftCells(editor: EditorImpl, cellLines: NotebookCellLines, shiftingCells: List<NotebookCellLines.Interval>, direction: ActionDestination) {
    val document = editor.document
    val ptrFactory = NotebookIntervalPointerFactory.getOrNull(editor)

    // A move is done by placing the upper group after the lower group. UP pairs the single cell
    // above with the shifting cells, and DOWN pairs the shifting cells with the single cell below.
    // The method returns without changes when that neighbour does not exist. Example: moving cells
    // 2..3 up gives upper=[1] and lower=[2,3], so cell 1 is copied to ordinal 4 and then removed,
    // giving the order 2,3,1.
    val (upperCells, lowerCells) = when (direction) {
      ActionDestination.UP -> Pair(listOf(cellLines.intervals.getOrNull(shiftingCells.first().ordinal - 1) ?: return), shiftingCells)
      ActionDestination.DOWN -> Pair(shiftingCells, listOf(cellLines.intervals.getOrNull(shiftingCells.last().ordinal + 1) ?: return))
    }

    val upperCellsContent = NotebookCellsContents(editor, upperCells)
    // An edit helper may reformat the inserted cells; without one, the raw text of the upper cells
    // is inserted.
    val textToInsert = NotebookCellLinesEditHelper.getOrNull(editor)?.makeInsertedCells(upperCellsContent, lowerCells.last().ordinal + 1)
                       ?: upperCellsContent.rawText
    val insertedCells = NotebookCellLinesDocumentUtils.insertCells(document, cellLines, textToInsert, lowerCells.last().ordinal + 1)
    
    UndoManager.getInstance(editor.project!!).undoableActionPerformed(UpdateCellUndoableAction(editor, upperCells, lowerCells))
    
    if (ptrFactory != null) {
      // Pairs each original upper cell with its inserted copy and passes the ordinal pairs to the
      // pointer factory as swaps, before the originals are deleted.
      ptrFactory.modifyPointers(upperCells.zip(insertedCells).map { NotebookIntervalPointerFactory.Swap(it.first.ordinal, it.second.ordinal) })
    }
    // Carets must move while both the original and the inserted intervals still have valid line
    // numbers; removing the originals shifts every line below them.
    moveCarets(editor, upperCells, insertedCells)
    NotebookCellLinesDocumentUtils.removeCells(document, upperCells, ptrFactory)

    // The old ordinals of both groups form one contiguous range, so refreshing them covers every
    // position whose cell changed.
    for (cell in upperCells)
      updateCell(editor, cell.ordinal)

    for (cell in lowerCells)
      updateCell(editor, cell.ordinal)
    editor.cellSelectionModel?.primarySelectedCell?.lines?.let { NotebookCellLinesEditorUtils.scrollTo(editor, it.first, ScrollType.MAKE_VISIBLE) }
  }

  fun moveCarets(editor: Editor, from: List<NotebookCellLines.Interval>, to: List<NotebookCellLines.Interval>) {
    // zip stops at the shorter list, so source cells without a counterpart leave their carets
    // where they are.
    val paired = from.zip(to).toMap()
    editor.caretModel.runBatchCaretOperation {
      for (caret in editor.caretModel.allCarets) {
        val caretPos = caret.logicalPosition
        val fromCell = from.firstOrNull { caretPos.line in it.lines } ?: continue
        val toCell = paired[fromCell] ?: continue
        val shift = if (caretPos.line in fromCell.contentLines) {
          toCell.firstContentLine - fromCell.firstContentLine
        }
        else {
          toCell.lines.first - fromCell.lines.first
        }
        caret.moveToLogicalPosition(LogicalPosition(caretPos.line + shift, caretPos.column))
      }
    }
  }

  fun mergePrimaryCell(
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    cellSelection: NotebookCellSelectionModel,
    actionDest: ActionDestination,
  ) {
    // The neighbour above or below the primary cell is merged into it; if there is no neighbour,
    // nothing happens.
    val target = cellSelection.primarySelectedCell
    val sourceIndex = when (actionDest) {
      ActionDestination.UP -> target.ordinal - 1
      ActionDestination.DOWN -> target.ordinal + 1
    }

    val source = cellLines.intervals.getOrNull(sourceIndex) ?: return

    // Narrows the selection to the target before the merge removes the neighbour.
    cellSelection.selectSingleCell(target)
    mergeCells(editor, target, listOf(source), NotebookIntervalPointerFactory.getOrNull(editor))
  }

  /**
   * @param target Cell to merge [sources] into
   * @param sources Cells to merge. All lines of these cells will be added to the [target] cell.
   */
  fun mergeCells(editor: EditorImpl, target: NotebookCellLines.Interval, sources: List<NotebookCellLines.Interval>, ptrFactory: NotebookIntervalPointerFactory?) {
    val document = editor.document
    val undoManager = UndoManager.getInstance(editor.project ?: return)
    // Sources are split by their position relative to the target and sorted, so that their
    // contents are joined in document order.
    val cellsAbove = sources.filter { it.ordinal < target.ordinal }.sorted()
    val cellsBelow = sources.filter { it.ordinal > target.ordinal }.sorted()
    // Cells below are merged first because removing them does not shift the target's line numbers,
    // which are stored in the target interval.
    if (cellsBelow.isNotEmpty()) {
      val contentBelow = cellsBelow.joinToString("\n") { document.getContentText(it) }
      // The removal of outputs is registered as undoable before the source cells leave the
      // document.
      undoManager.undoableActionPerformed(RemoveOutputsUndoableAction(editor, cellsBelow))
      NotebookCellLinesDocumentUtils.removeCells(document, cellsBelow, ptrFactory)
      document.insertString(document.getLineEndOffset(target.lastContentLine), "\n" + contentBelow)
    }
    if (cellsAbove.isNotEmpty()) {
      val contentAbove = cellsAbove.joinToString("\n") { document.getContentText(it) }
      // Content from above is inserted at the target's first content line before the cells above
      // are removed. The insertion lies after those cells, so their stored line numbers stay
      // valid, while removing them first would leave target.firstContentLine stale.
      document.insertString(document.getLineStartOffset(target.firstContentLine), contentAbove + "\n")
      undoManager.undoableActionPerformed(RemoveOutputsUndoableAction(editor, cellsAbove))
      NotebookCellLinesDocumentUtils.removeCells(document, cellsAbove, ptrFactory)
    }
  }

  fun pasteCell(
    project: Project,
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    selectionModel: NotebookCellSelectionModel,
    direction: ActionDestination,
  ) {
    val cellsToInsert = NotebookCellsContents.getFromClipboard() ?: return
    val document = editor.document

    // UP inserts before the first cell of the primary region and DOWN inserts after its last cell;
    // an empty document inserts at ordinal 0.
    val targetOrdinal = when (direction) {
      ActionDestination.UP -> selectionModel.primarySelectedRegion.first().ordinal
      ActionDestination.DOWN -> if (document.textLength > 0) selectionModel.primarySelectedRegion.last().ordinal + 1 else 0
    }
    val textToInsert = NotebookCellLinesEditHelper.getOrNull(editor)?.makeInsertedCells(cellsToInsert, targetOrdinal)
                       ?: cellsToInsert.rawText

    val insertedCells = NotebookCellLinesDocumentUtils.insertCells(document, cellLines, textToInsert, targetOrdinal)
    // The first pasted cell becomes the only selected cell.
    selectionModel.selectSingleCell(insertedCells.first())

    // Jupyter cell data is applied only when the clipboard carried it; cell ids are not copied,
    // and the change is registered as undoable.
    cellsToInsert.jupyterCells?.let {
      setCellData(editor, cellLines, insertedCells, it, false)
      UndoManager.getInstance(project).undoableActionPerformed(SetOutputsUndoableAction(editor, insertedCells, it))
    }

    NotebookCellLinesEditorUtils.scrollTo(editor, insertedCells.first().lines.first, ScrollType.MAKE_VISIBLE)
  }

  fun setCellData(
    editor: Editor,
    cellLines: NotebookCellLines,
    insertedCells: List<NotebookCellLines.Interval>,
    clipboardJupyterCells: List<JupyterCellData>,
    setCellId: Boolean,
    setCellType: Boolean = true,
  ) {
    val jupyterNotebook = getUpdatedJupyterNotebook(editor, cellLines) ?: return
    // zip pairs clipboard data with the inserted cells in order and ignores extra entries on
    // either side.
    for ((jupyterData, interval) in clipboardJupyterCells.zip(insertedCells)) {
      val cell = interval.ordinal
      val insertedJupyterCell = jupyterNotebook.getCell(cell)
      // The data is written to the cell before the pointer lookup, so a cell without a pointer
      // still gets its data but gets no output refresh or inlay update.
      jupyterData.setToCell(insertedJupyterCell, setCellId, setCellType)
      val intervalPtr = NotebookIntervalPointerFactory.getOrNull(editor)?.getForOrdinalIfExists(cell) ?: continue
      jupyterNotebook.outputUpdated(intervalPtr)
      NotebookCellInlayManager.get(editor)?.getCell(interval.ordinal)?.update()
    }
  }

  fun getUpdatedJupyterNotebook(editor: Editor, cellLines: NotebookCellLines): JupyterNotebook? {
    return getUpdatedJupyterFile(editor, cellLines)?.notebook
  }

  fun getUpdatedJupyterFile(editor: Editor, cellLines: NotebookCellLines): BackedNotebookVirtualFile? {
    val jupyterFile = editor.notebookFileOrNull ?: return null
    // Committing the document makes the notebook model reflect the current text before its cells
    // are read by ordinal.
    PsiDocumentManager.getInstance(editor.project ?: return null).commitDocument(editor.document)
    // This check runs only when JVM assertions are enabled; otherwise a mismatched model is
    // returned unchecked.
    assert (jupyterFile.notebook.cellsCount() == cellLines.intervals.size) { "Jupyter Notebook hasn't updated model yet" }
    return jupyterFile
  }

  fun expandSelection(editor: Editor, cellLines: NotebookCellLines, model: NotebookCellSelectionModel, direction: ActionDestination) {
    val primaryCell = model.primarySelectedCell
    val primarySelectedRegion = model.primarySelectedRegion

    // The primary cell is the anchor at one end of the region. Moving away from the anchor grows
    // the region by the next cell, and moving toward it shrinks the far end. Example: region
    // [3,4,5] with primary 3 and direction UP removes 5 and scrolls to 4.
    when (direction) {
      ActionDestination.UP -> {
        if (primarySelectedRegion.last() == primaryCell) {
          cellLines.intervals.getOrNull(primarySelectedRegion.first().ordinal - 1)?.let {
            model.selectCell(it)
            NotebookCellLinesEditorUtils.scrollTo(editor, it.lines.first, ScrollType.MAKE_VISIBLE)
          }
        }
        else {
          model.removeSelection(primarySelectedRegion.last())
          NotebookCellLinesEditorUtils.scrollTo(editor, primarySelectedRegion[primarySelectedRegion.lastIndex - 1].lines.first, ScrollType.MAKE_VISIBLE)
        }
      }
      ActionDestination.DOWN -> {
        if (primarySelectedRegion.first() == primaryCell) {
          cellLines.intervals.getOrNull(primarySelectedRegion.last().ordinal + 1)?.let {
            model.selectCell(it)
            NotebookCellLinesEditorUtils.scrollTo(editor, it.lines.last, ScrollType.MAKE_VISIBLE)
          }
        }
        else {
          model.removeSelection(primarySelectedRegion.first())
          NotebookCellLinesEditorUtils.scrollTo(editor, primarySelectedRegion[1].lines.last, ScrollType.MAKE_VISIBLE)
        }
      }
    }

    (editor as EditorEx).gutterComponentEx.repaint()
  }

  fun trySplitCellAtOffset(editor: Editor, cell: NotebookCellLines.Interval, splitAtOffset: Int, cellLines: NotebookCellLines, editHelper: NotebookCellLinesEditHelper?) {
    val oldCellsContent = NotebookCellsContents(editor as EditorImpl, listOf(cell))
    val notebook = editor.notebookFileOrNull?.notebook ?: return
    val document = editor.document
    // Without an edit helper, the new cell's text is built from the cell's own marker lines, so a
    // cell with neither marker cannot be split.
    if (editHelper == null && !cell.markers.hasTopLine && !cell.markers.hasBottomLine) return
    // coerceAtLeast(1) treats an empty document, whose lineCount is 0, as having one line; a cell
    // whose content starts past the end is not split.
    if (document.lineCount.coerceAtLeast(1) <= cell.firstContentLine) return
    val startOffset = document.getLineStartOffset(cell.firstContentLine)
    val endOffset = document.getLineEndOffset(cell.lastContentLine)
    // Offsets outside the content lines, such as on marker lines, are ignored.
    if (splitAtOffset !in startOffset .. endOffset) return
    val splitAtLine = document.getLineNumber(splitAtOffset)
    val isAtLineStart = document.getLineStartOffset(splitAtLine) == splitAtOffset
    val isAtLineEnd = document.getLineEndOffset(splitAtLine) == splitAtOffset
    var textBelow = document.getText(TextRange(splitAtOffset, endOffset))
    // A split at the end of a line takes that line's newline into the text below, so it is
    // dropped. Example: for content "ab\ncd" split at offset 2, textBelow "\ncd" becomes "cd".
    if (isAtLineEnd && !isAtLineStart) textBelow = textBelow.drop(1)

    
    val newCellText = makeCellWithText(textBelow, document, cell, editHelper)
    var newCells = NotebookCellLinesDocumentUtils.insertCells(document, cellLines, newCellText, cell.ordinal + 1, true)
    // The primary caret moves to the start of the new cell's content.
    editor.caretModel.primaryCaret.moveToLogicalPosition(LogicalPosition(newCells.first().firstContentLine, 0))

    // A pointer swap is made only when exactly one cell was inserted.
    val newCell = newCells.singleOrNull()
    if (newCell != null) {
      NotebookIntervalPointerFactory.getOrNull(editor)?.modifyPointers(listOf(NotebookIntervalPointerFactory.Swap(cell.ordinal, newCell.ordinal)))
    }
    // From a line start that is not the first content line, the preceding newline is also deleted
    // so the kept part does not end in a blank line. Example: "ab\ncd" split at offset 3 deletes
    // from 2 and leaves "ab".
    document.deleteString(if (isAtLineStart && splitAtLine > cell.firstContentLine) splitAtOffset - 1 else splitAtOffset, endOffset)
    
    // The original cell's Jupyter data is copied onto the new cell(s), and the change is
    // registered as undoable.
    if (oldCellsContent.jupyterCells != null) {
      setCellData(editor, cellLines, newCells, oldCellsContent.jupyterCells, false)
      UndoManager.getInstance(editor.project!!).undoableActionPerformed(SetOutputsUndoableAction(editor, newCells, oldCellsContent.jupyterCells))
    }
    val cellOrdinal = cell.ordinal
    // The cell that stays at the original ordinal loses its outputs, and listeners are then
    // notified through its pointer.
    notebook.getCell(cellOrdinal).apply {
      outputs = null
    }
    NotebookIntervalPointerFactory.getOrNull(editor)?.getForOrdinalIfExists(cellOrdinal)?.let { notebook.outputUpdated(it) }
  }

  fun makeCellWithText(text: String, document: Document, cell: NotebookCellLines.Interval, editHelper: NotebookCellLinesEditHelper?): String {
    // Without a helper's cell text, the cell's top and bottom markers are put around the text and
    // joined with newlines; null markers are left out.
    return editHelper?.makeCell(text, cell.type) ?: listOfNotNull(cell.getTopMarker(document), text, cell.getBottomMarker(document)).joinToString("\n")
  }

  /**
   * Keeps the current primary cell if it survives. Otherwise it takes the nearest surviving cell
   * after it, and failing that the nearest one before it. If every cell is removed, it returns the
   * first cell.
   */
  fun findNewPrimaryCell(removedCells: Set<NotebookCellLines.Interval>, selectionModel: NotebookCellSelectionModel, cellLines: NotebookCellLines): NotebookCellLines.Interval {
    if (removedCells.size == cellLines.intervals.size) {
      return cellLines.intervals.first()
    }
    val currentPrimaryCell = selectionModel.primarySelectedCell
    if (currentPrimaryCell !in removedCells) {
      return currentPrimaryCell
    }
    
    val allCells = cellLines.intervals
    // listIterator(ordinal) starts at the primary cell, and drop(1) skips it. In the reversed
    // view, index lastIndex - ordinal is the same cell. Example: with 5 cells, primary 3 and
    // removed {3,4}, the forward search finds nothing and the backward search returns cell 2. The
    // !! holds only when removedCells contains current intervals only.
    return allCells.listIterator(currentPrimaryCell.ordinal).asSequence().drop(1).firstOrNull { it !in removedCells } ?:
           allCells.asReversed().listIterator(allCells.lastIndex - currentPrimaryCell.ordinal).asSequence().drop(1).firstOrNull { it !in removedCells }!!
  }
}

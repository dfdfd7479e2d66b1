// Stand-in for the notebook UI layer's cell views of an editor and its caret-based cell selection.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.NotebookCellLines.Interval
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key

/**
 * The cell views of an editor, one per interval, following the cells while the document changes. Once initialized, each cell
 * has its input and output views, and the editor shows its cells one under the other, each with its views under it.
 */
class NotebookCellInlayManager private constructor(val editor: EditorImpl) : com.intellij.openapi.Disposable {
  private val pointerFactory = NotebookIntervalPointerFactory.get(editor)
  private val views = HashMap<NotebookIntervalPointer, EditorCell>()
  @Volatile private var initialized = false

  val cells: List<EditorCell>
    get() = NotebookCellLines.get(editor).intervals.map { getCell(it.ordinal) }

  @JvmName("cellList")
  fun getCells(): List<EditorCell> = cells

  fun getCell(ordinal: Int): EditorCell = getCell(pointerFactory.getForOrdinalIfExists(ordinal)!!)

  fun getCell(interval: Interval): EditorCell = getCell(interval.ordinal)

  fun getCell(pointer: NotebookIntervalPointer): EditorCell {
    var created: EditorCell? = null
    val cell = synchronized(views) { views.getOrPut(pointer) { EditorCell(editor, pointer).also { created = it } } }
    if (initialized) created?.update()
    return cell
  }

  fun getCellOrNull(interval: Interval): EditorCell? = pointerFactory.getForOrdinalIfExists(interval.ordinal)?.let { getCell(it) }

  /** Makes the views of the cells and shows them in the editor, over its text. */
  fun initialize() {
    val existing = cells
    initialized = true
    existing.forEach { it.update() }
    NotebookCellLinesProvider.forEditor(editor).listeners += NotebookCellLinesListener { cellViewsChanged() }
  }

  /** Lays the editor's cells out anew with their views. */
  fun cellViewsChanged() {
    if (!initialized) return
    javax.swing.SwingUtilities.invokeLater {
      if (editor.isDisposed) return@invokeLater
      val panel = javax.swing.JPanel().apply { layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS) }
      for (cell in cells) {
        val interval = cell.interval
        panel.add(cell.input?.component ?: javax.swing.JTextArea(editor.document.getText(com.intellij.openapi.util.TextRange(
          editor.document.getLineStartOffset(interval.lines.first), editor.document.getLineEndOffset(interval.lines.last)))).apply {
          isEditable = false
          font = java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 13)
        })
        cell.outputs.outputs.get().mapNotNull { it.component }.forEach { panel.add(it) }
      }
      panel.components.forEach { (it as javax.swing.JComponent).alignmentX = java.awt.Component.LEFT_ALIGNMENT }
      val content = editor.contentComponent
      content.removeAll()
      content.layout = java.awt.BorderLayout()
      content.add(panel, java.awt.BorderLayout.CENTER)
      content.revalidate()
      content.repaint()
    }
  }

  override fun dispose() {}

  companion object {
    private val KEY = Key<NotebookCellInlayManager>("NOTEBOOK_CELL_INLAY_MANAGER")

    fun get(editor: Editor): NotebookCellInlayManager? = editor.getUserData(KEY)

    fun install(editor: Editor, inlayRenderers: List<Any> = emptyList()): NotebookCellInlayManager =
      NotebookCellInlayManager(editor as EditorImpl).also { editor.putUserData(KEY, it) }
  }
}

/** The selected cells of an editor: the cell holding the caret, or the cells chosen last. */
class NotebookCellSelectionModel(private val editor: Editor) {
  private var selected: List<Interval>? = null
  private var stamp = -1L

  private fun current(): List<Interval> {
    val intervals = NotebookCellLines.get(editor).intervals
    selected?.takeIf { stamp == editor.document.modificationStamp }?.let { chosen ->
      return chosen.mapNotNull { intervals.getOrNull(it.ordinal) }
    }
    val line = editor.caretModel.logicalPosition.line
    return listOfNotNull(intervals.firstOrNull { line in it.lines } ?: intervals.lastOrNull())
  }

  val primarySelectedCell: Interval get() = current().last()
  val primarySelectedRegion: List<Interval> get() = current()
  val selectedCells: List<Interval> get() = current()
  val selectedRegions: List<List<Interval>> get() = listOf(current())

  fun selectSingleCell(interval: Interval) {
    if (NotebookCellLines.get(editor).intervals.getOrNull(interval.ordinal)?.lines?.contains(editor.caretModel.logicalPosition.line) != true) {
      editor.caretModel.primaryCaret.moveToLogicalPosition(LogicalPosition(interval.firstContentLine, 0))
    }
    selected = null
  }

  fun selectCell(interval: Interval) {
    selected = (current() + interval).distinct().sorted()
    stamp = editor.document.modificationStamp
  }

  fun removeSelection(interval: Interval) {
    selected = current().filter { it != interval }
    stamp = editor.document.modificationStamp
  }

  companion object {
    internal val KEY = Key<NotebookCellSelectionModel>("NOTEBOOK_CELL_SELECTION_MODEL")
  }
}

val Editor.hasCellSelectionModelSupport: Boolean get() = NotebookCellLines.hasSupport(this)

val Editor.cellSelectionModel: NotebookCellSelectionModel?
  get() = if (hasCellSelectionModelSupport) getUserData(NotebookCellSelectionModel.KEY)
                                            ?: NotebookCellSelectionModel(this).also { putUserData(NotebookCellSelectionModel.KEY, it) }
          else null

/** Installs the editor's look for notebooks (a plain editor here). */
object NotebookEditorAppearanceProvider {
  fun install(editor: Editor) {}
}

/** Something installed on a notebook editor's cell views. */
interface EditorNotebookExtension

/** Makes the input view of the cells it supports, instead of their text (registered under com.intellij.notebooks.visualization.editorCellInputFactory). */
interface EditorCellInputFactory {
  fun createComponent(cell: EditorCell): com.intellij.notebooks.visualization.ui.EditorCellViewComponent
  fun supports(cell: EditorCell): Boolean

  companion object {
    val EP_NAME = com.intellij.openapi.extensions.ExtensionPointName<EditorCellInputFactory>("com.intellij.notebooks.visualization.editorCellInputFactory")
  }
}

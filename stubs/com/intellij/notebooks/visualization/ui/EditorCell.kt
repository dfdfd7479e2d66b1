// Stand-in for the notebook UI layer's cell view: its extensions, its input and output views, outputs state and position keeping.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.Key
import kotlin.reflect.KClass

data class EditorCellOutputSize(val size: java.awt.Dimension? = null, val collapsed: Boolean = false,
                                val maximized: Boolean = false, val resized: Boolean = false)

/** One output view of a cell: the data keys it shows, and the view that a registered factory made for them (none for a kind no factory shows). */
class EditorCellOutput(val dataKeys: List<com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey> = emptyList(),
                       val component: javax.swing.JComponent? = null) {
  val size = AtomicProperty(EditorCellOutputSize())
}

class EditorCellOutputs {
  val scrollingEnabled = com.intellij.openapi.observable.properties.AtomicBooleanProperty(false)
  val outputs = AtomicProperty<List<EditorCellOutput>>(emptyList())
}

/** Something a cell carries besides its text, such as a markdown section. */
interface EditorCellExtension

/** One cell of a notebook editor, following its interval. */
class EditorCell(val editor: com.intellij.openapi.editor.impl.EditorImpl, val intervalPointer: NotebookIntervalPointer) {
  private val extensions = HashMap<KClass<*>, EditorCellExtension>()

  val interval: NotebookCellLines.Interval get() = intervalPointer.get() ?: error("cell is gone")
  val type: NotebookCellLines.CellType get() = interval.type
  val outputs = EditorCellOutputs()
  val executionStatus = AtomicProperty(ExecutionStatus())
  private val userData = com.intellij.openapi.util.UserDataHolderBase()

  @Suppress("UNCHECKED_CAST")
  fun <T : EditorCellExtension> getExtension(cls: KClass<T>): T? = extensions[cls] as T?
  fun <T : EditorCellExtension> addExtension(cls: KClass<T>, extension: T) { extensions[cls] = extension }

  fun <T> getUserData(key: Key<T>): T? = userData.getUserData(key)
  fun <T> putUserData(key: Key<T>, value: T?) = userData.putUserData(key, value)

  /** The view of the cell's input that a registered input factory made, when one supports the cell; else its text shows. */
  var input: EditorCellViewComponent? = null
    private set

  /** Makes the cell's views anew from its current outputs, and its input view; the views it had are disposed. */
  fun update() {
    input?.let { com.intellij.openapi.util.Disposer.dispose(it) }
    input = com.intellij.notebooks.visualization.EditorCellInputFactory.EP_NAME.extensionList.firstOrNull { it.supports(this) }?.createComponent(this)
      ?.also { com.intellij.openapi.util.Disposer.register(editor.disposable, it) }
    outputs.outputs.get().forEach { output -> (output.component as? com.intellij.openapi.Disposable)?.let { com.intellij.openapi.util.Disposer.dispose(it) } }
    outputs.outputs.set(createOutputs())
    com.intellij.notebooks.visualization.NotebookCellInlayManager.get(editor)?.cellViewsChanged()
  }

  /** A view for the cell's output keys: each factory in turn is asked for the first keys that have none yet. */
  private fun createOutputs(): List<EditorCellOutput> {
    val keys = com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor.EP_NAME.extensionList
      .firstNotNullOfOrNull { it.extract(editor, interval) }.orEmpty()
    val result = ArrayList<EditorCellOutput>()
    var start = 0
    while (start < keys.size) {
      val rest = keys.subList(start, keys.size)
      val created = com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory.EP_NAME.extensionList
        .firstNotNullOfOrNull { it.createComponent(editor, rest) }
      val count = created?.keyCount?.coerceIn(1, rest.size) ?: 1
      created?.component?.let { view ->
        (view as? com.intellij.openapi.Disposable)?.let { com.intellij.openapi.util.Disposer.register(editor.disposable, it) }
        // The views are on screen with the editor, which shows all its cells.
        (view as? com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable)?.shown = true
      }
      result += EditorCellOutput(rest.subList(0, count).toList(), created?.component)
      start += count
    }
    return result
  }

  data class ExecutionStatus(val status: ProgressStatus? = null, val count: Int? = null,
                             val startTime: java.time.ZonedDateTime? = null, val endTime: java.time.ZonedDateTime? = null)
}

/** The run state of a cell. */
enum class ProgressStatus { NOT_STARTED, QUEUED, RUNNING, CANCELLED, STOPPED_OK, STOPPED_ERROR }

/** Keeps the editor's scroll position as the offset at the viewport's top and the shift from it. */
class NotebookPositionKeeper(private val editor: Editor) {
  data class Position(val topLeftCornerOffset: Int, val viewportShift: Int)

  private var position: Position? = null

  fun getPosition(): Position? = position
  /**
   * Only stores the position in this stub; the notebook UI layer's keeper scrolls the editor back
   * to it.
   */
  fun restorePosition(position: Position) { this.position = position }
}

class NotebookEditor(editor: Editor) {
  val editorPositionKeeper = NotebookPositionKeeper(editor)
}

private val NOTEBOOK_EDITOR_KEY = Key<NotebookEditor>("NOTEBOOK_EDITOR")

fun getNotebookEditor(editor: Editor): NotebookEditor =
  editor.getUserData(NOTEBOOK_EDITOR_KEY) ?: NotebookEditor(editor).also { editor.putUserData(NOTEBOOK_EDITOR_KEY, it) }

object DecoratedEditor {
  fun install(editor: Editor, manager: com.intellij.notebooks.visualization.NotebookCellInlayManager) {}
}

object NotebookVisibleCellsBatchUpdater {
  fun install(editor: Editor) {}
}

/** A part of a cell's view, shown in the editor; disposed with the cell view. */
abstract class EditorCellViewComponent : com.intellij.openapi.Disposable {
  /** What the editor shows of this part. */
  abstract val component: javax.swing.JComponent

  override fun dispose() {}
}

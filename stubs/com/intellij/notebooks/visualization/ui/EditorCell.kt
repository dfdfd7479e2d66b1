// Stand-in for the notebook UI layer's cells of an editor: their type, output views and extensions, and the editor's position keeper.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.Key
import java.awt.Dimension
import kotlin.reflect.KClass

data class EditorCellOutputSize(val size: Dimension? = null, val collapsed: Boolean = false, val maximized: Boolean = false, val resized: Boolean = false)

class EditorCellOutput {
  val size: AtomicProperty<EditorCellOutputSize> = AtomicProperty(EditorCellOutputSize())
}

class EditorCellOutputs {
  val scrollingEnabled: AtomicBooleanProperty = AtomicBooleanProperty(false)
  val outputs: AtomicProperty<List<EditorCellOutput>> = AtomicProperty(emptyList())
}

/** Something a cell carries besides its text, such as a markdown section. */
interface EditorCellExtension

class EditorCell(val type: NotebookCellLines.CellType) {
  val outputs: EditorCellOutputs = EditorCellOutputs()
  private val extensions = mutableMapOf<KClass<*>, EditorCellExtension>()

  fun <T : EditorCellExtension> addExtension(type: KClass<T>, extension: T) {
    extensions[type] = extension
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : EditorCellExtension> getExtension(type: KClass<T>): T? = extensions[type] as T?
}

class NotebookPositionKeeper {
  data class Position(val topLeftCornerOffset: Int, val viewportShift: Int)

  private var position: Position? = null

  fun getPosition(): Position? = position
  fun restorePosition(position: Position) {
    this.position = position
  }
}

class NotebookEditor(val editor: Editor) {
  val editorPositionKeeper: NotebookPositionKeeper = NotebookPositionKeeper()
}

private val NOTEBOOK_EDITOR: Key<NotebookEditor> = Key.create("notebook.editor")

fun getNotebookEditor(editor: Editor): NotebookEditor =
  editor.getUserData(NOTEBOOK_EDITOR) ?: NotebookEditor(editor).also { editor.putUserData(NOTEBOOK_EDITOR, it) }

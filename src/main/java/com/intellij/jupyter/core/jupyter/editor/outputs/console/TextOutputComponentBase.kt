package com.intellij.jupyter.core.jupyter.editor.outputs.console

import com.intellij.jupyter.core.jupyter.actions.DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Rectangle

import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Scrollable

import org.jetbrains.annotations.VisibleForTesting

/**
 * Represents an inlay in the editor that embeds in one or another way outputs of a cell.
 */
internal abstract class TextOutputComponentBase<KeyT : NotebookOutputDataKey> protected constructor(
  protected val editor: EditorImpl,
) : JPanel(BorderLayout()), NotebookOutputInlayShowable, Disposable, Scrollable, UiDataProvider {

  @field:VisibleForTesting
  var console: JupyterOutputConsoleView<KeyT>? = null
    private set

  var currentData: KeyT? = null
    private set

  /**
   * Once set to true, creates and shows the content of this inlay.
   */
  override var shown: Boolean = false
    set(value) {
      // Only a false-to-true transition does anything; setting false, or true again, is ignored,
      // so the content is never hidden or built twice.
      if (field == value || !value || field) return
      field = true

      // A console that already exists is kept rather than replaced.
      if (console != null) return
      createComponent()
    }

  init {
    isFocusable = true
    isOpaque = false
  }

  /** To be overridden in implementations; called when the content is first shown. */
  protected abstract fun createConsoleView(): JupyterOutputConsoleView<KeyT>

  fun needsUpdating(outputDataKey: NotebookOutputDataKey) = currentData != outputDataKey

  fun setContent(output: KeyT) {
    // Equal data is skipped, so repeated calls with the same key do not reload the console.
    if (!needsUpdating(output)) return
    currentData = output
    // Before the console exists the data is only stored; createComponent applies it later.
    console?.setContent(output)
  }

  override fun isValidateRoot(): Boolean = false

  override fun dispose() {}

  override fun getPreferredSize(): Dimension {
    val count = getPreferredLinesCount()

    // While no console exists yet, a size based on the number of lines is returned.
    val console = console
    return if (console == null)
      // Placeholder height, e.g. 3 lines at 16 px give 48 px, spanning the notebook editor's
      // scroll pane width.
      Dimension(editor.scrollPane.width, count * editor.lineHeight)
    else
      console.preferredSize
  }

  override fun getPreferredScrollableViewportSize(): Dimension {
    val size = preferredSize

    // The viewport width excludes the vertical scroll bar of the enclosing scroll pane two levels
    // up, if there is one.
    parent?.parent.let { it as? JScrollPane }?.let { scrollPane ->
      size.width = scrollPane.width - scrollPane.verticalScrollBar.width
    }

    return size
  }

  override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 10

  override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 10

  override fun getScrollableTracksViewportWidth(): Boolean = true

  override fun getScrollableTracksViewportHeight(): Boolean = false

  override fun uiDataSnapshot(sink: DataSink) {
    // Hides the notebook editor from actions invoked inside the output, and marks the output so
    // Jupyter editor actions are not promoted.
    sink.setNull(CommonDataKeys.EDITOR)
    sink[DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY] = true
  }

  /** Overridable method for computing the preferred number of lines, may depend on the implementation. */
  protected open fun getPreferredLinesCount(): Int = 3

  /**
   * Creates concrete component that displays outputs in this inlay.
   */
  private fun createComponent() {
    val console = createConsoleView()
    // Registered with this component as parent, so the console is disposed with it.
    console.let { Disposer.register(this, it) }
    this.console = console

    add(console.component, BorderLayout.CENTER)

    // Filters load in the background after the console is added.
    console.installFilters()

    // Data set before the console existed is applied now; with none, the console stays empty.
    val data = currentData ?: return
    console.setContent(data)
  }
}

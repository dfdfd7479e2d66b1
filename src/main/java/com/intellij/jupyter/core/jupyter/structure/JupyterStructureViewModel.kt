package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.navigation.ItemPresentation
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile
import javax.swing.Icon

/** The model of a notebook's structure view: the root over the notebook's cells, and which element stands for each cell. */
class JupyterStructureViewModel(private val psiFile: JupyterFile, private val editor: Editor?) : StructureViewModel {
  /**
   * Keyed by cell ordinal. Setting a second element for the same ordinal replaces the first.
   */
  private val elementOfCell = HashMap<Int, JupyterStructureViewCellElement>()

  /**
   * Each call makes a new root, given this model.
   */
  override fun getRoot(): StructureViewTreeElement = JupyterStructureViewRoot(psiFile, this)

  fun setIntervalToComponent(cell: NotebookCellLines.Interval, element: JupyterStructureViewCellElement) {
    elementOfCell[cell.ordinal] = element
  }

  /**
   * Null for an ordinal that no element was set for.
   */
  fun getElement(ordinal: Int): JupyterStructureViewCellElement? = elementOfCell[ordinal]

  /** The run state of the cell [ordinal], as its editor shows it; null when it never ran. */
  fun getCellStatus(ordinal: Int): ProgressStatus? {
    // Each step gives null when its input is missing: no editor, an editor without a project, or
    // no pointer for the ordinal, e.g. a cell that does not exist.
    val editor = editor ?: return null
    val project = editor.project ?: return null
    val pointer = NotebookIntervalPointerFactory.getOrNull(editor)?.getForOrdinalIfExists(ordinal) ?: return null
    return JupyterInlayProgressStatusManager.getInstance(project).getProgressStatus(pointer)
  }
}

/** A heading or titled code cell in the structure view, with the cells and headings under it. */
class JupyterStructureViewCellElement(
  val cell: NotebookCellLines.Interval,
  val title: String,
  val level: Int,
  private val icon: Icon?,
  private val model: JupyterStructureViewModel,
  val cellType: JupyterCellType,
  val isCodeCellHeading: Boolean,
) : StructureViewTreeElement {
  private val children = mutableListOf<TreeElement>()
  /**
   * Starts with the element's own cell; associateInterval adds more.
   */
  val intervals = mutableListOf(cell)
  var status: ProgressStatus? = null
    private set

  fun addChild(child: TreeElement) {
    children += child
  }

  /** A code cell without a title of its own belongs to this section. */
  fun associateInterval(interval: NotebookCellLines.Interval) {
    // Adding an interval that is already present changes nothing, so the list holds no duplicates.
    if (interval !in intervals) intervals += interval
  }

  fun updateStatus(status: ProgressStatus?) {
    // A null status is ignored, so this method never clears a status once set; the last non-null
    // one wins.
    if (status != null) this.status = status
  }

  override fun getChildren(): Array<TreeElement> = children.toTypedArray()
  /**
   * The location is always null; the level is passed on for the presentation.
   */
  override fun getPresentation(): ItemPresentation = JupyterStructureItemPresentation(title, null, icon, level)
  /**
   * The value is the cell interval itself.
   */
  override fun getValue(): Any = cell
}

class JupyterStructureItemPresentation(private val text: String?, private val location: String?, private val icon: Icon?, val level: Int)
  : ItemPresentation {
  override fun getPresentableText(): String? = text
  override fun getLocationString(): String? = location
  override fun getIcon(unused: Boolean): Icon? = icon
}

/** A title found in a cell: its heading level (code cells below all headings), text and cell type. */
data class JupyterCellTitleInfo(val level: Int, val title: String, val cellType: JupyterCellType, val isCodeCellHeading: Boolean = false)

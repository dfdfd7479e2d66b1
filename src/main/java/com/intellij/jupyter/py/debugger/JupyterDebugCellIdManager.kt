package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * The code cells of the notebooks being debugged, as the kernel knows them: a cell that runs under the debugger is
 * compiled under the name `<ipython-cell-MD5>` of its code (the kernel's helper pydev_jupyter_utils names it so).
 */
@Service(Service.Level.PROJECT)
class JupyterDebugCellIdManager {
  /** A code cell: the notebook editor's line of its first code line, and the name of its code in the kernel. */
  data class CellPosition(val firstCodeLine: Int, val lastLine: Int, val codeName: String)

  /**
   * Filled from the editor and read from the debugger's threads, hence a concurrent map. Keyed by
   * the notebook's file.
   */
  private val positions = ConcurrentHashMap<VirtualFile, List<CellPosition>>()

  /** Takes the code cells of [file] as the notebook editor of [cell] shows them now. */
  @Suppress("UNUSED_PARAMETER")
  fun updatePositions(project: Project, file: BackedNotebookVirtualFile, cell: JupyterPsiCell) {
    val psiFile = cell.containingFile
    /**
     * Replaces the notebook's whole list each time, so cells added, moved or edited since the last
     * call are found at their new lines and under their new names.
     */
    positions[file.file] = NotebookCellLines.get(psiFile.document).intervals
      .filter { it.type == NotebookCellLines.CellType.CODE }
      .map { JupyterPsiCell(psiFile, it) }
      .map { CellPosition(getFirstCodeLine(it), it.interval.lines.last, getCodeName(extractCellTextAndRemoveFirstEmptyLine(it))) }
  }

  /** The code cell of [file] that holds [line] of its notebook editor. */
  fun findCell(file: VirtualFile, line: Int): CellPosition? = positions[file]?.firstOrNull { line in it.firstCodeLine..it.lastLine }

  /** The notebook and code cell that the kernel ran under [codeName]. */
  fun findCell(codeName: String): Pair<VirtualFile, CellPosition>? =
    positions.entries.firstNotNullOfOrNull { (file, cells) -> cells.firstOrNull { it.codeName == codeName }?.let { file to it } }

  companion object {
    fun getInstance(project: Project): JupyterDebugCellIdManager = project.getService(JupyterDebugCellIdManager::class.java)

    /** The code that the debugger runs for [cell]: its source without an empty first line. */
    fun extractCellTextAndRemoveFirstEmptyLine(cell: JupyterPsiCell): String = cell.source.text.let { if (it.startsWith("\n")) it.substring(1) else it }

    /** The notebook editor's line of the first line of the code that the debugger runs for [cell]. */
    fun getFirstCodeLine(cell: JupyterPsiCell): Int = cell.interval.firstContentLine + if (cell.source.text.startsWith("\n")) 1 else 0

    /**
     * Two lowercase hex digits per byte of the MD5, 32 in all, between "<ipython-cell-" and ">".
     * The names match only if this text is byte for byte what the kernel hashed, so the first
     * empty line is dropped the same way on both sides.
     */
    fun getCodeName(code: String): String =
      "<ipython-cell-${MessageDigest.getInstance("MD5").digest(code.toByteArray()).joinToString("") { "%02x".format(it) }}>"
  }
}

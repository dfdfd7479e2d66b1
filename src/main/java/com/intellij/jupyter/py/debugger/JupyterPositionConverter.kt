package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.py.variables.PythonVariablesUtil
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.python.debugger.PyPositionConverter
import com.jetbrains.python.debugger.PySourcePosition

/** Lines of a notebook editor to the lines of the cells' code in the kernel, and back. */
class JupyterPositionConverter(private val project: Project) : PyPositionConverter {
  private val cells get() = JupyterDebugCellIdManager.getInstance(project)

  /** Null for a line outside the code of the debugged notebook's cells. */
  override fun convertToPython(position: XSourcePosition): PySourcePosition? {
    val cell = cells.findCell(position.file, position.line) ?: return null
    return PySourcePosition(cell.codeName, position.line - cell.firstCodeLine + 1)
  }

  override fun convertFromPython(position: PySourcePosition, frameName: String?): XSourcePosition? {
    // A name that belongs to no debugged cell is taken as a path on this machine, such as library
    // code, and its line from 1 becomes a line from 0.
    val (file, cell) = cells.findCell(position.file)
                       ?: return XDebuggerUtil.getInstance().createPosition(LocalFileSystem.getInstance().findFileByPath(position.file), position.line - 1)
    return createNotebookPosition(project, file, cell.firstCodeLine + position.line - 1)
  }

  companion object {
    /** A position in the notebook editor's text of [file]. */
    fun createNotebookPosition(project: Project, file: VirtualFile, line: Int): XSourcePosition? {
      val document = PythonVariablesUtil.getPythonJupyterPsiFile(project, file)?.fileDocument ?: return null
      // A line the document no longer has, for example after the cell was cut, gives no position.
      if (line !in 0 until document.lineCount) return null
      return object : XSourcePosition {
        override val file = file
        override val offset = document.getLineStartOffset(line)
        override val line = line
        override fun toString() = "${file.name}:${line + 1}"
      }
    }
  }
}

/** Where a cell lies in its notebook editor: [start] is the line before its code (its marker line), [end] its last line. */
data class JupyterCellSourcePosition(val file: VirtualFile, val start: LogicalPosition, val end: LogicalPosition)

object JupyterAutoBreakpointHelper {
  /** A debugged cell without breakpoints gets one on its first statement, so that the debugger stops in it. */
  fun addBreakpointToCellIfNeeded(cellPointer: NotebookIntervalPointer, project: Project, virtualFile: VirtualFile) {
    val interval = cellPointer.get() ?: return
    val breakpoints = XDebuggerManager.getInstance(project).breakpointManager
    // Any breakpoint in the cell's lines, its marker line included, means a stop was already
    // chosen.
    if (breakpoints.allBreakpoints.any { it.file == virtualFile && it.line in interval.lines }) return
    val document = PythonVariablesUtil.getPythonJupyterPsiFile(project, virtualFile)?.fileDocument ?: return
    // Content lines leave out the marker. Blank lines and lines holding only a comment are passed
    // over, since no statement runs there.
    val line = interval.contentLines.firstOrNull { line ->
      document.getText(com.intellij.openapi.util.TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))).trim().let { it.isNotEmpty() && !it.startsWith("#") }
    } ?: return
    breakpoints.addLineBreakpoint(virtualFile, line)
  }
}

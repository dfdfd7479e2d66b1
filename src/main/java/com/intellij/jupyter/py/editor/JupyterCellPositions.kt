/*
 * Turns a notebook cell into a span of lines in this notebook's editor, for use as the debugger's
 * source position. It returns null when the cell's file and this file lead back to different
 * original files.
 */
package com.intellij.jupyter.py.editor

import com.intellij.jupyter.core.jupyter.helper.originalVirtualFile
import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.jupyter.py.debugger.JupyterDebugCellIdManager
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/** Where [cell] lies in this notebook's editor; null when the cell is of another notebook. */
fun VirtualFile.getCellPositionForJupyterCell(cell: JupyterPsiCell): JupyterCellSourcePosition? {
  if (cell.containingFile.virtualFile?.originalVirtualFile != originalVirtualFile) return null
  return JupyterCellSourcePosition(this, LogicalPosition(JupyterDebugCellIdManager.getFirstCodeLine(cell) - 1, 0), LogicalPosition(cell.interval.lines.last, 0))
}

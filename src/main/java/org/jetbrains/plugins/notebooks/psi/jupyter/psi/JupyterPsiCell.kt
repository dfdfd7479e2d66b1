package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement

/** A cell of a notebook's PSI file: its lines in the notebook editor, "#%%" marker included; [source] is its code. */
class JupyterPsiCell(override val containingFile: JupyterFile, val interval: NotebookCellLines.Interval) : UserDataHolderBase(), PsiElement {
  override val project: Project get() = containingFile.project
  override val language: Language get() = interval.language
  /**
   * Recomputed on each access, so it follows document edits; it ends before the last line's break.
   */
  override val textRange: TextRange get() = linesRange(interval.lines)
  /**
   * Cut from the file's whole text each time.
   */
  override val text: String get() = textRange.substring(containingFile.text)
  override val parent: PsiElement get() = containingFile

  /** The cell's content lines, without its marker line. */
  val source: PsiElement = Source()
  override val children: Array<PsiElement> get() = arrayOf(source)

  private fun linesRange(lines: IntRange): TextRange {
    val document = containingFile.document
    // A cell without content lines: its source is empty, at the end of its marker line.
    if (lines.isEmpty()) return document.getLineEndOffset(lines.last.coerceIn(0, document.lineCount - 1)).let { TextRange(it, it) }
    return TextRange(document.getLineStartOffset(lines.first), document.getLineEndOffset(lines.last))
  }

  override fun toString(): String = "JupyterPsiCell(${interval.ordinal})"

  /**
   * Same range rules as the cell, over contentLines; its parent is the cell, whose only child it
   * is.
   */
  private inner class Source : UserDataHolderBase(), PsiElement {
    override val project: Project get() = this@JupyterPsiCell.project
    override val language: Language get() = interval.language
    override val textRange: TextRange get() = linesRange(interval.contentLines)
    override val text: String get() = textRange.substring(this@JupyterPsiCell.containingFile.text)
    override val parent: PsiElement get() = this@JupyterPsiCell
    override val children: Array<PsiElement> get() = emptyArray()
  }
}

package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

object JupyterHelper {
  /** The PSI cell that holds the caret of the context's notebook editor. */
  fun getSelectedPsiCell(dataContext: DataContext): JupyterPsiCell? {
    // Null when the context's editor is not a notebook EditorImpl.
    val editor = dataContext.getJupyterEditor() ?: return null
    // The selected interval, not the caret offset, picks the cell; null when no cell is selected.
    val interval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return null
    // Null when the editor has no project or the document's PSI file is not a JupyterFile.
    val psiFile = editor.project?.let { PsiDocumentManager.getInstance(it).getPsiFile(editor.document) } as? JupyterFile ?: return null
    // A new wrapper is built on each call; nothing is cached.
    return JupyterPsiCell(psiFile, interval)
  }

  /** The notebook that [editor] shows. */
  fun getJupyterFile(editor: Editor): BackedNotebookVirtualFile? = editor.getNotebookFileOrNull()
}

/** The loaded notebook of the cell's file. */
fun JupyterPsiCell.getVirtualFile(): BackedNotebookVirtualFile? = containingFile.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

/** The Jupyter type of a cell of [document]'s notebook, as its marker says. */
@Suppress("UNUSED_PARAMETER")
fun NotebookCellLines.Interval.toJupyterCellType(document: Document): JupyterCellType = JupyterCellLinesProvider.Util.getJupyterCellType(this)

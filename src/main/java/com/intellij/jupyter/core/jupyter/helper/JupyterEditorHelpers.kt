package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile
import java.lang.ref.WeakReference

/** The notebook editor open on a notebook file, kept weakly so that a closed editor can go. */
val JUPYTER_EDITOR_KEY: Key<WeakReference<Editor>> = Key.create("JUPYTER_EDITOR_KEY")

/** The loaded notebook of a notebook file that an editor shows. */
val NOTEBOOK_VIRTUAL_FILE_KEY: Key<BackedNotebookVirtualFile> = Key.create("NOTEBOOK_VIRTUAL_FILE_KEY")

/**
 * Stored per cell and never saved; a cell with no entry counts as rendered.
 */
private val MARKDOWN_RENDERED_KEY: Key<Boolean> = Key.create("JUPYTER_MARKDOWN_RENDERED")

/**
 * The origin file when [file] is a backed file, else [file] itself.
 */
fun getOriginalVirtualFile(file: VirtualFile): VirtualFile? = file.originalVirtualFile

val Editor.notebookFileOrNull: BackedNotebookVirtualFile? get() = getNotebookFileOrNull()

/**
 * Throws IllegalStateException when the editor's file is not a backed notebook; use
 * notebookFileOrNull where that can happen.
 */
val Editor.notebookFile: BackedNotebookVirtualFile get() = getNotebookFileOrNull() ?: error("$this shows no notebook")

val Editor.notebookOrNull: JupyterNotebook? get() = getNotebookFileOrNull()?.notebook

/**
 * The JVM name differs from the notebookOrNull getter, which would also compile to
 * getNotebookOrNull(Editor) and clash.
 */
@JvmName("notebookOrNullOf")
fun Editor.getNotebookOrNull(): JupyterNotebook? = notebookOrNull

/** The notebook PSI file of the context's notebook editor. */
val DataContext.notebookPsiFile: PsiFile?
  get() = getJupyterEditor()?.let { editor -> editor.project?.let { PsiDocumentManager.getInstance(it).getPsiFile(editor.document) } as? JupyterFile }

/** A markdown cell shows its rendered text until it is edited. */
fun EditorCell.getMarkdownRendered(): Boolean = getUserData(MARKDOWN_RENDERED_KEY) ?: true

/**
 * False shows the cell's source for editing; true shows the rendered text again.
 */
fun EditorCell.setMarkdownRendered(rendered: Boolean) = putUserData(MARKDOWN_RENDERED_KEY, rendered)

/** The notebook editor of a data context, as a property. */
val DataContext.jupyterEditor: com.intellij.openapi.editor.impl.EditorImpl? get() = getJupyterEditor()

/** The loaded notebook of a data context's notebook editor. */
val DataContext.jupyterNotebookFile: BackedNotebookVirtualFile? get() = getJupyterEditor()?.getNotebookFileOrNull()

/**
 * A list copied at call time; modules added afterwards are not in it.
 */
fun getModules(project: com.intellij.openapi.project.Project): List<com.intellij.openapi.module.Module> =
  com.intellij.openapi.module.ModuleManager.getInstance(project).modules.toList()

/** The folder of a module's content, if it has one. */
fun getBasePath(module: com.intellij.openapi.module.Module): String? = module.contentRoot?.path ?: module.project.basePath

/** The Jupyter type of a cell of the notebook layer's kinds. */
fun com.intellij.notebooks.visualization.NotebookCellLines.CellType.toJupyterCellType(): org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType =
  when (this) {
    // The when has no else, so a new CellType stops compilation until it is mapped here.
    com.intellij.notebooks.visualization.NotebookCellLines.CellType.CODE -> org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType.CODE
    com.intellij.notebooks.visualization.NotebookCellLines.CellType.MARKDOWN -> org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType.MARKDOWN
    com.intellij.notebooks.visualization.NotebookCellLines.CellType.RAW -> org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType.RAW
  }

/** The notebook cell of a cell of [psiFile]'s notebook. */
fun com.intellij.notebooks.visualization.NotebookCellLines.Interval.toJupyterCell(psiFile: JupyterFile): com.intellij.jupyter.core.jupyter.nbformat.JupyterCell? =
  psiFile.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }?.notebook?.getCellOrNull(ordinal)

/** The notebook cell of a cell of [editor]'s notebook. */
fun com.intellij.notebooks.visualization.NotebookCellLines.Interval.toJupyterCell(editor: Editor): com.intellij.jupyter.core.jupyter.nbformat.JupyterCell? =
  editor.notebookOrNull?.getCellOrNull(ordinal)

/** Whether the editor shows a notebook. */
val Editor.isJupyter: Boolean get() = getNotebookFileOrNull() != null

/**
 * The JVM name differs from the isJupyter property getter, which would compile to the same
 * isJupyter(Editor) signature.
 */
@JvmName("isJupyterEditor")
fun Editor.isJupyter(): Boolean = isJupyter

/** The component the action was invoked on. */
val com.intellij.openapi.actionSystem.AnActionEvent.contextComponent: java.awt.Component?
  get() = dataContext.getData("contextComponent") as? java.awt.Component

/** The editor of the action's context. */
val com.intellij.openapi.actionSystem.AnActionEvent.editor: Editor? get() = getData(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR)

/** The notebook of the action's editor, else of its file. */
val com.intellij.openapi.actionSystem.AnActionEvent.notebookFile: BackedNotebookVirtualFile? get() = getNotebookFile()

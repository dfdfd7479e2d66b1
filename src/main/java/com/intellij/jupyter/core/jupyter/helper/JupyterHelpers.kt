package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** The file on disk behind a file that shows it (e.g. the notebook behind its editor's text). */
val VirtualFile.originalVirtualFile: VirtualFile get() = (this as? BackedVirtualFile)?.originFile ?: this

/**
 * Null when the editor has no file or its file is not a backed notebook.
 */
fun Editor.getNotebookFileOrNull(): BackedNotebookVirtualFile? = virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

/**
 * Only an EditorImpl counts; any other Editor gives null even when it shows a notebook.
 */
fun DataContext.getJupyterEditor(): EditorImpl? =
  (CommonDataKeys.EDITOR.getData(this) as? EditorImpl)?.takeIf { it.getNotebookFileOrNull() != null }

/** The notebook of the action's editor, else of its file. */
fun AnActionEvent.getNotebookFile(): BackedNotebookVirtualFile? = getJupyterNotebookFile(dataContext)

/**
 * The JVM name differs from the DataContext.getJupyterEditor() extension, which compiles to the
 * same static signature.
 */
@JvmName("jupyterEditorOf")
fun getJupyterEditor(dataContext: DataContext): EditorImpl? = dataContext.getJupyterEditor()

/** The notebook of the context's editor, else of its file. */
fun getJupyterNotebookFile(dataContext: DataContext): BackedNotebookVirtualFile? =
  CommonDataKeys.EDITOR.getData(dataContext)?.getNotebookFileOrNull()
  ?: CommonDataKeys.VIRTUAL_FILE.getData(dataContext)?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

/** The file's path from the project's root folder; null when the file is outside it. */
fun VirtualFile.getRelativePathFromProjectRoot(project: Project): Path? {
  // Null when the project has no base path.
  val root = project.basePath?.let { Path.of(it) } ?: return null
  val path = Path.of(this.path)
  // startsWith compares whole path elements, so /a/bc is not under /a/b and gives null.
  return if (path.startsWith(root)) root.relativize(path) else null
}

package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.VirtualFile

/** The file on disk behind a file that shows it (e.g. the notebook behind its editor's text). */
val VirtualFile.originalVirtualFile: VirtualFile get() = (this as? BackedVirtualFile)?.originFile ?: this

fun Editor.getNotebookFileOrNull(): BackedNotebookVirtualFile? = virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

fun DataContext.getJupyterEditor(): EditorImpl? =
  (CommonDataKeys.EDITOR.getData(this) as? EditorImpl)?.takeIf { it.getNotebookFileOrNull() != null }

/** The notebook of the action's editor, else of its file. */
fun AnActionEvent.getNotebookFile(): BackedNotebookVirtualFile? =
  getData(CommonDataKeys.EDITOR)?.getNotebookFileOrNull()
  ?: getData(CommonDataKeys.VIRTUAL_FILE)?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

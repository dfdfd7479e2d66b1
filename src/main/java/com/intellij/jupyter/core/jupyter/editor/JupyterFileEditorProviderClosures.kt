package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/** Loads the notebook of [file] for as long as [disposable] lives. */
class JupyterFileEditorProviderCreateFileEditorNotebookVirtualFileClosure(private val file: VirtualFile, private val disposable: Disposable)
  : suspend (CoroutineScope) -> BackedNotebookVirtualFile {
  /**
   * Returns the loaded notebook for the file, loading it first if needed.
   */
  override suspend fun invoke(scope: CoroutineScope): BackedNotebookVirtualFile = BackedNotebookVirtualFile.getOrLoadForDisposable(file, disposable)
}

/** Puts the caret of a new notebook editor into the first cell's content. */
class JupyterFileEditorProviderMoveCaretClosure(private val textEditor: JupyterFileEditor) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val editor = textEditor.editor
    // Only a caret still at offset 0 is moved, so a caret placed elsewhere keeps its place.
    if (editor.isDisposed || editor.caretModel.offset != 0) return
    // A notebook without cells leaves the caret where it is.
    val firstCell = com.intellij.notebooks.visualization.NotebookCellLines.get(editor).intervals.firstOrNull() ?: return
    // Column 0 of the first cell's first content line, past its marker.
    editor.caretModel.moveToLogicalPosition(LogicalPosition(firstCell.firstContentLine, 0))
  }
}

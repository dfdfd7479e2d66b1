/*
 * Splits the notebook cell under the caret at the caret offset, inside one named write command.
 * The action is enabled only when the command-mode check reports false, and on macOS repeated
 * triggers within 200 ms are dropped.
 */
package com.intellij.jupyter.core.core.impl.actions.split

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionBase
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.SystemInfo

internal class NotebookSplitCellAction private constructor() : NotebookCellLinesActionBase() {
  companion object {
    /**
     * Shared by all instances through the companion; holds the time in milliseconds of the last
     * accepted split on macOS.
     */
    private var lastTimeActionPerformed = 0L
  }

  override fun createActionUpdater(): JupyterActonUpdater = super.createActionUpdater().derive {
    addEnabledProvider { _, e -> !JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext) }
  }

  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines) {
    if (SystemInfo.isMac) {
      val currentTime = System.currentTimeMillis()
      // Example: an accepted call at 1000 stores 1000; a call at 1150 differs by 150 and is
      // ignored without updating the stamp, while one at 1250 is accepted.
      if (currentTime - lastTimeActionPerformed < 200) {
        return
      }
      lastTimeActionPerformed = currentTime
    }
    WriteCommandAction.writeCommandAction(event.project ?: return).withName(templateText).run<RuntimeException> {
      val startOffset = editor.caretModel.offset
      // Takes the first interval from the iterator started at the caret's logical line; the edit
      // helper may be null and is passed on as is.
      val interval = cellLines.intervalsIterator(editor.caretModel.logicalPosition.line).next()
      val notebookCellLinesEditHelper = NotebookCellLinesEditHelper.getOrNull(editor)
      NotebookCellLinesActionUtil.trySplitCellAtOffset(editor, interval, startOffset, cellLines, notebookCellLinesEditHelper)
    }
  }
}

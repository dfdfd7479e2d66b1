/*
 * Checks that the console's insert action appends a console cell to the end of the console's main
 * notebook. The test opens a one-cell notebook, shows its console in the Jupyter tool window, and
 * types a cell into the console's history editor. It runs the action with a data context of that
 * editor and the project. The main editor's text must then end with the original cell followed by
 * the new one.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JupyterConsoleInsertToMainNotebookActionTest {
  @Test
  fun `a cell of a notebook's console is appended to the end of the notebook`() {
    val dir = Files.createTempDirectory("console").toFile()
    File(dir, "main.ipynb").writeText("""{"cells": [{"cell_type": "code", "id": "a", "metadata": {}, "execution_count": null, "outputs": [], "source": ["a = 1"]}],
      "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    val project = runBlocking { openProject(dir) }
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "main.ipynb"))!!
    val mainEditor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
    val service = service<JupyterConsoleService>()

    // Showing the console creates the view that getConsoleView returns below, in a tab named after
    // the notebook.
    service.showConsoleViewContent(project, BackedNotebookVirtualFile.takeIfBacked(file)!!)

    val console = service.getConsoleView(BackedNotebookVirtualFile.takeIfBacked(file))!!
    assertEquals("main.ipynb", getOrCreateJupyterToolWindow(project).contentManager.selectedContent?.displayName)
    // The history editor is found by the console's temporary notebook file.
    val history = service.consoleEditors.getValue(console.getTempNotebookVirtualFile()!!)
    // Document changes need a write action; the #%% line starts a new cell in the text form.
    WriteAction.run<Throwable> { history.document.setText("#%%\nb = a + 1") }
    history.caretModel.moveToLogicalPosition(LogicalPosition(1, 0))
    val event = AnActionEvent({ mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to history)[it] })
    val action = ActionManager.getInstance().getAction("JupyterConsoleInsertToMainNotebookAction")!!
    action.update(event)
    assertTrue(event.presentation.isEnabledAndVisible)
    action.actionPerformed(event)

    // Trailing whitespace is trimmed, so only the order and text of the cells are checked.
    assertTrue(mainEditor.document.text.trimEnd().endsWith("a = 1\n#%%\nb = a + 1"), mainEditor.document.text)
  }
}

/*
 * Opens a one-cell notebook in an editor, builds the execution panel controller for that cell, and
 * reads its single label while execution statuses are set, with the time display in compact mode.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below.execution

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.time.ZonedDateTime
import javax.swing.JLabel
import kotlin.test.assertEquals

class NotebookCellExecutionPanelControllerTest {
  @Test
  fun `the line under a cell shows its execution count and run time, and follows its status`() {
    val dir = Files.createTempDirectory("status").toFile()
    File(dir, "s.ipynb").writeText("""{"cells": [{"cell_type": "code", "execution_count": null, "id": "a", "metadata": {}, "outputs": [],
      "source": ["x"]}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    val project = runBlocking { openProject(dir) }
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "s.ipynb"))!!
    val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
    val cell = NotebookCellInlayManager.get(editor)!!.getCell(0)
    // single() fails unless the panel holds exactly one component, and that component must be a
    // JLabel.
    val label = NotebookCellExecutionPanelController(cell).component.components.single() as JLabel
    // Set before the statuses change; compact mode prints the run time as seconds and
    // milliseconds.
    JupyterSettings.getInstance().executionTimeShowMode = JupyterShowExecutionTimeMode.COMPACT

    val start = ZonedDateTime.now()
    // The 1_500_000_000 ns between start and end is 1.5 s, which shows as "1s 500ms" after the
    // bracketed count.
    cell.executionStatus.set(EditorCell.ExecutionStatus(ProgressStatus.STOPPED_OK, 3, start, start.plusNanos(1_500_000_000)))
    assertEquals("[3] 1s 500ms", label.text)
    // A queued status with no times keeps only the count, and trim drops any padding around it.
    cell.executionStatus.set(EditorCell.ExecutionStatus(ProgressStatus.QUEUED, 3, null, null))
    assertEquals("[3]", label.text.trim())
  }
}

/*
 * Checks that the empty text of the Jupyter Variables tool window follows the selected notebook:
 * one message with no notebook open, another once a notebook with no running kernel is opened.
 */
package com.intellij.jupyter.py.variables

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import host.createToolWindow
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals

class JupyterVariableViewPanelTest {
  @Test
  fun `the variables tool window follows the selected notebook`() {
    val dir = Files.createTempDirectory("vars").toFile()
    File(dir, "v.ipynb").writeText("""{"cells": [], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    val project = runBlocking { openProject(dir) }
    val toolWindow = runBlocking { createToolWindow(project, "Jupyter Variables") }!!
    val panel = toolWindow.contentManager.contents.single().component as JupyterVariableViewPanel
    assertEquals("Open a notebook to see its variables", panel.emptyText.text)

    // The empty text is checked right after opening, with no wait in between.
    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByIoFile(File(dir, "v.ipynb"))!!, true)
    assertEquals("The notebook has no running kernel; run a cell to see its variables", panel.emptyText.text)
  }
}

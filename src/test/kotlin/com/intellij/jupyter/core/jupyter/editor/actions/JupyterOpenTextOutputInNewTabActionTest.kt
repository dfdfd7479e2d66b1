package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import javax.swing.JScrollPane
import javax.swing.JTextArea
import kotlin.test.assertEquals

class JupyterOpenTextOutputInNewTabActionTest {
  @Test
  fun `a text output opens in an editor tab of its own`() {
    val dir = Files.createTempDirectory("tab").toFile()
    File(dir, "t.ipynb").writeText("""{"cells": [], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    val project = runBlocking { openProject(dir) }
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "t.ipynb"))!!
    val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
    val output = EditorFactory.getInstance().createViewer(EditorFactory.getInstance().createDocument("line 1\nline 2"), project) as EditorImpl
    val context = DataContext { key -> when (key) { "project" -> project; "editor" -> editor; "contextComponent" -> output.contentComponent; else -> null } }

    ActionManager.getInstance().getAction("JupyterOpenTextOutputInNewTabAction")!!.actionPerformed(AnActionEvent(context))

    val tab = FileEditorManager.getInstance(project).componentTabs.getValue("Output of t.ipynb")
    assertEquals("line 1\nline 2", ((tab as JScrollPane).viewport.view as JTextArea).text)
  }
}

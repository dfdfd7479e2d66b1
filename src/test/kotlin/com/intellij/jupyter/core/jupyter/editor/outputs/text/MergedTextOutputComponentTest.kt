/*
 * Checks that MergedTextOutputComponent shows a cell's text outputs as one console text and
 * rewrites a changed last line. A real notebook is opened and its single cell's outputs are pulled
 * through the registered NotebookOutputDataKeyExtractor extensions. Only the text output keys are
 * wrapped in one JupyterMergedTextOutputDataKey. A second component then gets two successive
 * contents, which shows how an unterminated final line is replaced rather than appended.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterMergedTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals

class MergedTextOutputComponentTest {
  @Test
  fun `a console view shows a cell's text outputs and rewrites a changed line`() {
    val dir = Files.createTempDirectory("console").toFile()
    // Two stream outputs, stdout then stderr; the expected console text joins them in that order
    // and ends with "warn" without its trailing newline.
    File(dir, "c.ipynb").writeText("""
      {"cells": [{"cell_type": "code", "execution_count": 1, "id": "a", "metadata": {}, "source": ["run()"], "outputs": [
        {"output_type": "stream", "name": "stdout", "text": ["hello\n", "10%\n"]},
        {"output_type": "stream", "name": "stderr", "text": ["warn\n"]}
      ]}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    // openProject is awaited inside runBlocking because the test method is not a coroutine.
    val project = runBlocking { openProject(dir) }
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "c.ipynb"))!!
    // single() fails unless exactly one editor opened, and the casts fail unless it is a
    // TextEditor backed by EditorImpl.
    val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor as EditorImpl
    val cell = NotebookCellLines.get(editor).intervals.single()
    // firstNotNullOf takes the first extractor that returns a list for the cell and throws if none
    // does; filterIsInstance drops non-text outputs.
    val texts = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.firstNotNullOf { it.extract(editor, cell) }
      .filterIsInstance<JupyterTextOutputDataKey>()

    val view = MergedTextOutputComponent(editor)
    view.setContent(JupyterMergedTextOutputDataKey(texts))
    // The console is read only after shown is true; console!! fails the test if it is still null.
    view.shown = true
    assertEquals("hello\n10%\nwarn", view.console!!.text)

    // A progress line that changes is printed over the old one; the lines before it stay.
    val progress = MergedTextOutputComponent(editor).apply { shown = true }
    // The last line "10%" has no newline, so it is the line the next content may overwrite.
    progress.setContent(JupyterMergedTextOutputDataKey(listOf(JupyterTextOutputDataKey(listOf("start\n", "10%"), null))))
    // Only the unterminated line changes; the expected "start\n20%" means "start" is not printed
    // twice and "10%" does not remain.
    progress.setContent(JupyterMergedTextOutputDataKey(listOf(JupyterTextOutputDataKey(listOf("start\n", "20%"), null))))
    assertEquals("start\n20%", progress.console!!.text)
  }
}

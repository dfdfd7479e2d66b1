/*
 * Opens a notebook whose single code cell has six outputs and asks the registered output data-key
 * extractors for that cell's keys. The first extractor that returns non-null supplies them. The
 * test then checks the key built for each output type, in order.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals

class JupyterOutputDataKeyExtractorTest {
  @Test
  fun `each output of a code cell gets the key of the view that shows it`() {
    val dir = Files.createTempDirectory("out").toFile()
    File(dir, "o.ipynb").writeText("""
      {"cells": [{"cell_type": "code", "execution_count": 3, "id": "a", "metadata": {}, "source": ["run()"], "outputs": [
        {"output_type": "stream", "name": "stdout", "text": ["hello\n"]},
        {"output_type": "stream", "name": "stderr", "text": ["warn\n"]},
        {"output_type": "execute_result", "execution_count": 3, "data": {"text/plain": ["42"]}, "metadata": {}},
        {"output_type": "display_data", "data": {"image/png": "iVBOR", "text/plain": ["<Figure>"]},
         "metadata": {"image/png": {"width": 20, "height": 10}}},
        {"output_type": "display_data", "data": {"text/html": ["<b>x</b>"]}, "metadata": {}},
        {"output_type": "error", "ename": "E", "evalue": "bad", "traceback": ["line 1", "E: bad"]}
      ]}], "metadata": {"language_info": {"name": "python"}}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    val project = runBlocking { openProject(dir) }
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "o.ipynb"))!!
    val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
    // single() requires the notebook to have one cell interval.
    val cell = NotebookCellLines.get(editor).intervals.single()
    // firstNotNullOf throws if no extractor produces keys.
    val keys = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.firstNotNullOf { it.extract(editor, cell) }
    // Six outputs give six keys: five of their own, plus one shared browser key that the HTML
    // output goes into.
    assertEquals(6, keys.size)
    // A stdout key carries no execution count and the default output type.
    assertEquals(JupyterTextOutputDataKey(listOf("hello\n"), null), keys[0])
    assertEquals(JupyterTextOutputDataKey(listOf("warn\n"), null, JupyterTextOutputDataKey.OutputType.STDERR), keys[1])
    // The execute_result keeps its execution count of 3.
    assertEquals(JupyterTextOutputDataKey(listOf("42"), 3), keys[2])
    // The image key takes its size from the output metadata, width 20 and height 10; the
    // text/plain fallback gets no key of its own.
    assertEquals(JupyterImageOutputDataKey("iVBOR", JupyterOutputImageFormats.PNG, JupyterImageOutputDataKey.Size(20, 10), null), keys[3])
    // The traceback gains a newline after every line except the last.
    assertEquals(JupyterErrorOutputDataKey("E", "bad", listOf("line 1\n", "E: bad")), keys[4])
    // What only a browser shows is gathered into one view after the others.
    assertEquals(listOf(4), (keys[5] as JupyterBrowserOutputDataKey).info.outputs.map { it.second })
  }
}

/*
 * Builds the structure view of a notebook whose markdown headings and code cells are mixed, and
 * compares the tree, flattened to strings, with the expected nesting. The builder comes from
 * JupyterFileEditorProviderImpl, and its model is created for the editor of the opened notebook.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditorProviderImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals

class JupyterStructureViewTest {
  @Test
  fun `headings nest by level and a code cell titled by a comment sits under its heading`() {
    val dir = Files.createTempDirectory("st").toFile()
    // Expected result: "## Part" nests under "# Intro" and "# Next" is top-level. The second cell,
    // whose first line is the comment "# Load data", appears as "2. Load data". The third cell,
    // with no comment, does not appear.
    File(dir, "s.ipynb").writeText("""
      {"cells": [
        {"cell_type": "markdown", "id": "a", "metadata": {}, "source": ["# Intro\n", "text"]},
        {"cell_type": "code", "execution_count": null, "id": "b", "metadata": {}, "outputs": [], "source": ["# Load data\n", "x = 1"]},
        {"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": ["x"]},
        {"cell_type": "markdown", "id": "d", "metadata": {}, "source": ["## Part"]},
        {"cell_type": "markdown", "id": "e", "metadata": {}, "source": ["# Next"]}
      ], "metadata": {"language_info": {"name": "python"}}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    val project = runBlocking { openProject(dir) }
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "s.ipynb"))!!
    // The model needs an editor, so the notebook is opened first and its text editor used.
    val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
    val builder = JupyterFileEditorProviderImpl().getStructureViewBuilder(project, file) as JupyterStructureViewBuilder
    // Prints an element's text followed by its children in brackets; the takeIf drops an empty "
    // []", so a leaf prints only its text.
    fun tree(element: TreeElement): String =
      element.getPresentation().getPresentableText() + element.getChildren().joinToString(", ", " [", "]") { tree(it) }.takeIf { it != " []" }.orEmpty()
    // Only the root's children are compared, so the root element's own text is not part of the
    // check.
    assertEquals(listOf("Intro [2. Load data, Part]", "Next"), builder.createStructureViewModel(editor).getRoot().getChildren().map { tree(it) })
  }
}

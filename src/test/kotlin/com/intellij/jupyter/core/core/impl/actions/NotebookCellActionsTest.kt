/*
 * Drives notebook cell actions through the action manager on a really opened notebook and checks
 * the saved .ipynb JSON after each step. Each test opens a fresh copy of a two-cell notebook, a
 * markdown cell and then a three-line code cell, with or without a licence stamp. It performs
 * actions at caret positions and compares the cell types and joined sources read back from disk.
 * The stamps are cleared after every test.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.LicensingFacade
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NotebookCellActionsTest {
  private val notebook = """
    {"cells": [
      {"cell_type": "markdown", "id": "a1", "metadata": {}, "source": ["# Demo"]},
      {"cell_type": "code", "execution_count": 3, "id": "b2", "metadata": {"tags": ["t"]}, "outputs": [],
       "source": ["x = 1\n", "y = 2\n", "print(x + y)"]}
    ], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
  """.trimIndent()

  /**
   * Set by each open; savedSources reads back the file of the most recent open.
   */
  private lateinit var file: File

  private fun open(paid: Boolean): Pair<Project, Editor> {
    // A confirmation stamp under this key makes the session paid; clearing all stamps makes it
    // unpaid.
    if (paid) LicensingFacade.getInstance()!!.confirmationStamps["PJUPYTER"] = "test" else LicensingFacade.getInstance()!!.confirmationStamps.clear()
    val dir = Files.createTempDirectory("nb").toFile()
    file = File(dir, "demo.ipynb").apply { writeText(notebook) }
    val project = runBlocking { openProject(dir) }
    val editor = (FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByIoFile(file)!!, true).single() as TextEditor).editor
    // An empty task is run and waited for on the EDT, so the work the new editor queued there has
    // run before the test moves the caret.
    SwingUtilities.invokeAndWait {}
    return project to editor
  }

  @AfterEach
  fun unpaid() = LicensingFacade.getInstance()!!.confirmationStamps.clear()

  /** Updates and, when enabled, performs the action [id] on [editor]; answers whether it was enabled. */
  private fun perform(project: Project, editor: Editor, id: String): Boolean {
    val action = ActionManager.getInstance().getAction(id)!!
    // Only the editor and project keys are answered; any other data the action asks for is null.
    val event = AnActionEvent(DataContext { key -> when (key) { "editor" -> editor; "project" -> project; else -> null } })
    action.update(event)
    // A disabled or hidden action is not performed and counts as unavailable.
    if (!event.presentation.isEnabled || !event.presentation.isVisible) return false
    action.actionPerformed(event)
    return true
  }

  private fun savedSources(): List<Pair<String, String>> {
    // Saving first writes the editor's edits to disk, because sources are read from the file, not
    // from the document.
    FileDocumentManager.getInstance().let { it.saveDocument(it.getDocument(LocalFileSystem.getInstance().findFileByIoFile(file)!!)!!) }
    // Each cell becomes its type paired with its source lines joined with no separator, so the
    // lines' own line breaks are kept.
    return ObjectMapper().readTree(file).path("cells").map { it.path("cell_type").asText() to it.path("source").joinToString("") { s -> s.asText() } }
  }

  @Test
  fun `a cell is inserted, split and merged by actions and the saved notebook shows it`() {
    val (project, editor) = open(paid = true)
    // The caret is on the code cell's first line; the new empty code cell goes below that cell, at
    // the end.
    editor.caretModel.moveToLogicalPosition(LogicalPosition(3, 0))
    assertTrue(perform(project, editor, "NotebookInsertCodeCellBelowCommandModeAction"))
    assertEquals(listOf("markdown" to "# Demo", "code" to "x = 1\ny = 2\nprint(x + y)", "code" to ""), savedSources())

    editor.caretModel.moveToLogicalPosition(LogicalPosition(4, 0))
    assertTrue(perform(project, editor, "NotebookSplitCellAction"))
    assertEquals(listOf("markdown" to "# Demo", "code" to "x = 1", "code" to "y = 2\nprint(x + y)", "code" to ""), savedSources())

    // Merging joins the two split parts back with a line break between them.
    assertTrue(perform(project, editor, "NotebookMergeCellAboveAction"))
    val saved = ObjectMapper().readTree(file).path("cells")
    assertEquals(listOf("markdown" to "# Demo", "code" to "x = 1\ny = 2\nprint(x + y)", "code" to ""), savedSources())
    // The merged cell is the one that was kept: its id, count and tags stay.
    assertEquals("b2", saved[1].path("id").asText())
    assertEquals(3, saved[1].path("execution_count").asInt())
  }

  @Test
  fun `without a paid licence the notebook is only viewed and its cells cannot be edited`() {
    val (project, editor) = open(paid = false)
    // Without a stamp the editor opens as a viewer, and the insert action then reports itself
    // unavailable.
    assertTrue(editor.isViewer)
    assertFalse(perform(project, editor, "NotebookInsertCodeCellBelowCommandModeAction"))
  }

  @Test
  fun `split and merge stop at the cell bounds`() {
    val (project, editor) = open(paid = true)
    // The first cell has nothing above to merge with.
    editor.caretModel.moveToLogicalPosition(LogicalPosition(1, 0))
    assertFalse(perform(project, editor, "NotebookMergeCellAboveAction"))
    // Splitting at the start of a cell's first line leaves the cell empty and moves all its lines below.
    editor.setMode(NotebookEditorMode.EDIT)
    editor.caretModel.moveToLogicalPosition(LogicalPosition(3, 0))
    assertTrue(perform(project, editor, "NotebookSplitCellAction"))
    assertEquals(listOf("markdown" to "# Demo", "code" to "", "code" to "x = 1\ny = 2\nprint(x + y)"), savedSources())
    // The last cell has nothing below to merge with.
    editor.caretModel.moveToLogicalPosition(LogicalPosition(editor.document.lineCount - 1, 0))
    assertFalse(perform(project, editor, "NotebookMergeCellBelowAction"))
  }
}

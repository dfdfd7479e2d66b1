/*
 * Checks that pasting an image into a markdown cell stores it as a cell attachment and writes a
 * markdown image link to it at the caret. A one-cell notebook is opened, and the clipboard is
 * filled with a 2×2 image offered only as an image flavor. The paste action is run over an empty
 * base handler, and then the cell source, its attachments and the editor text are compared.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.vfs.LocalFileSystem
import host.openProject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class JupyterEditModePasteActionTest {
  @Test
  fun `an image pasted into a markdown cell becomes its attachment and a link to it`() {
    val dir = Files.createTempDirectory("paste").toFile()
    File(dir, "p.ipynb").writeText("""{"cells": [{"cell_type": "markdown", "id": "m", "metadata": {}, "source": ["See: "]}],
      "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    val project = runBlocking { openProject(dir) }
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "p.ipynb"))!!
    val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
    runBlocking(Dispatchers.EDT) {} // the new editor first puts its caret into the first cell on the EDT
    editor.caretModel.moveToLogicalPosition(LogicalPosition(1, 5))
    CopyPasteManager.getInstance().setContents(object : Transferable {
      override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
      override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
      override fun getTransferData(flavor: DataFlavor): Image = BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB)
    })

    // The wrapped handler overrides nothing, so the text change under test comes from the paste
    // action.
    JupyterEditModePasteAction(object : com.intellij.openapi.editor.actionSystem.EditorActionHandler() {}).execute(editor, DataContext.EMPTY_CONTEXT, null)

    val source = editor.notebookOrNull!!.getCell(0).source
    // The attachment name is taken from the link, whatever name the action chose; a missing link
    // fails below at name!!.
    val name = Regex("attachment:(.+\\.png)").find(source)?.groupValues?.get(1)
    assertTrue(source.startsWith("See: ![image.png](attachment:"), source)
    assertNotNull(editor.notebookOrNull!!.getCell(0).attachments.getAttachment(name!!, MimeType.IMAGE_PNG))
    // The editor shows the same link as the notebook model's cell source.
    assertEquals(name, Regex("attachment:(.+\\.png)").find(editor.document.text)?.groupValues?.get(1))
  }
}

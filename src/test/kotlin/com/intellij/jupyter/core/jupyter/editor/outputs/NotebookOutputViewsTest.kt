/*
 * Opens a three-cell notebook holding a DataFrame table, stdout and stderr text, and a small red
 * PNG. It then checks the Swing views the output factories build, and the output actions run at
 * editor offsets. The first test walks each view's component tree with find. The second drives
 * actions by id through host.action, then reads the results from captured stdout and the editor's
 * tabs. Both tests set the dark theme property, and lightTheme clears it after each test.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.database.datagrid.DataGridPanel
import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.jupyter.core.jupyter.editor.outputs.text.MergedTextOutputComponent
import com.intellij.jupyter.tables.JupyterTableOutputComponent
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.Base64
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import kotlin.test.assertContains
import kotlin.test.assertEquals

class NotebookOutputViewsTest {
  @TempDir
  lateinit var dir: File

  @AfterEach
  fun lightTheme() {
    // Clearing the property keeps the dark flag from carrying over into other tests.
    System.clearProperty("ide.theme.dark")
  }

  /** A notebook whose cells hold a DataFrame, text on stdout and stderr, and a red 4×2 PNG shown at 8×4. */
  private fun notebook(): File {
    // Writes 0xFF0000 to every pixel of the 4×2 image, so pixel (0,0) is pure red.
    val image = BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 4) for (y in 0 until 2) setRGB(x, y, 0xFF0000) }
    // The PNG bytes in Base64, placed inline in the notebook JSON.
    val png = Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    // An HTML table with body rows ann and bob, which the table view has to turn into grid rows.
    val html = "<table border=\"1\" class=\"dataframe\"><thead><tr><th></th><th>name</th></tr></thead>" +
               "<tbody><tr><th>0</th><td>ann</td></tr><tr><th>1</th><td>bob</td></tr></tbody></table>"
    return File(dir, "v.ipynb").apply {
      writeText("""{"cells": [
        {"cell_type": "code", "execution_count": 1, "id": "a", "metadata": {}, "source": ["df"], "outputs": [{"output_type": "execute_result",
          "execution_count": 1, "metadata": {}, "data": {"text/html": ${com.intellij.jupyter.core.jackson.writeValueAsString(html)}, "text/plain": ["df"]}}]},
        {"cell_type": "code", "execution_count": 2, "id": "b", "metadata": {}, "source": ["run()"], "outputs": [
          {"output_type": "stream", "name": "stdout", "text": ["hello\n"]}, {"output_type": "stream", "name": "stderr", "text": ["careful\n"]}]},
        {"cell_type": "code", "execution_count": 3, "id": "c", "metadata": {}, "source": ["plot()"], "outputs": [{"output_type": "display_data",
          "metadata": {"image/png": {"width": 8, "height": 4}}, "data": {"image/png": "$png", "text/plain": ["<Figure>"]}}]}
        ], "metadata": {"language_info": {"name": "python"}}, "nbformat": 4, "nbformat_minor": 5}""")
    }
  }

  /**
   * Depth-first over the whole Swing tree: the root first if it matches, then each child's matches
   * in order.
   */
  private fun <T> find(type: Class<T>, root: Component): List<T> =
    listOfNotNull(root.takeIf { type.isInstance(it) }?.let(type::cast)) + ((root as? Container)?.components.orEmpty().flatMap { find(type, it) })

  @Test
  fun `each output of a notebook gets the view that the registered factories make for its keys`() {
    // Set before the editor opens, so the views are built under the dark theme.
    System.setProperty("ide.theme.dark", "true")
    val file = LocalFileSystem.getInstance().findFileByIoFile(notebook())!!
    val project = runBlocking { openProject(dir) }
    val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
    // Waits for pooled background work so the views exist before they are read.
    ApplicationManager.getApplication().awaitPooledWork()
    val views = NotebookCellInlayManager.get(editor)!!.cells.map { cell -> cell.outputs.outputs.get().map { it.component } }

    val table = views[0].single() as JupyterTableOutputComponent
    // single() requires exactly one grid panel inside the table component.
    val grid = find(DataGridPanel::class.java, table).single().resultView
    // Column 1 of each grid row holds the names from the HTML body.
    assertEquals(listOf("ann", "bob"), (0 until grid.rowCount).map { grid.getValueAt(it, 1) })
    // The text outputs in a row share one view.
    assertEquals("hello\ncareful", (views[1].single() as MergedTextOutputComponent).console!!.text)
    val image = find(JLabel::class.java, views[2].single() as ImageComponentWrapper).single().icon as ImageIcon
    // The icon uses the 8×4 size from the metadata, not the image's 4×2 pixels.
    assertEquals(listOf(8, 4), listOf(image.iconWidth, image.iconHeight))
    // Under a dark theme and editor scheme the image shows inverted, as the settings ask by default.
    assertEquals(0x00FFFF, (image.image as BufferedImage).getRGB(0, 0) and 0xFFFFFF)
  }

  @Test
  fun `the output actions run on the output view of the cell at the offset`() {
    System.setProperty("ide.theme.dark", "true")
    notebook()
    val project = runBlocking { openProject(dir) }
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // host.action reports on stdout, so stdout is swapped for an autoflushing buffer and restored
    // in finally.
    System.setOut(PrintStream(out, true))
    try {
      // Offsets in the text the editor shows: the cell markers take a line each.
      runBlocking { host.action(project, listOf("JupyterOpenTextOutputInNewTabAction", "v.ipynb", "12")) }
      // Offset 24 falls in the image cell, where the inversion settings action is enabled.
      runBlocking { host.action(project, listOf("OpenJupyterInversionSettingsAction", "v.ipynb", "24")) }
      // At offset 12 the same action has to report itself disabled.
      runBlocking { host.action(project, listOf("OpenJupyterInversionSettingsAction", "v.ipynb", "12")) }
    }
    finally {
      System.setOut(stdout)
    }
    // getValue throws if no tab with this title exists.
    val tab = FileEditorManager.getInstance(project).componentTabs.getValue("Output of v.ipynb")
    assertEquals("hello\ncareful", ((tab as JScrollPane).viewport.view as JTextArea).text)
    assertContains(out.toString(), "Action OpenJupyterInversionSettingsAction (Image Inversion Settings...) performed\nSettings: Jupyter")
    // A cell without an image output offers no inversion settings.
    assertContains(out.toString(), "Action OpenJupyterInversionSettingsAction (Image Inversion Settings...) is disabled here")
  }
}

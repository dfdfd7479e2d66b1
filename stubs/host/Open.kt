// The start's `open FILE` command: opens FILE in the editors that the registered file editor providers give, as the IDE's
// editor tabs do; when there is a screen, shows it in a window (until the window is closed, or for -Dopen.seconds=N); prints
// what the editor shows (the notices above it and, for a notebook, its cells with their input and output views).
package host

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.EditorCellOutput
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.readText
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.update.UiNotifyConnector
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.BoxLayout
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

suspend fun open(project: Project, args: List<String>) {
  if (args.size != 1) throw UsageException("usage: PROJECT_DIR open FILE")
  val file = LocalFileSystem.getInstance().findFileByIoFile(projectFile(project, args[0])) ?: throw UsageException("no such file: ${args[0]}")
  val manager = FileEditorManager.getInstance(project)
  val editors = manager.openFile(file, true)
  if (editors.isEmpty()) throw UsageException("no editor opens ${file.path}")
  // The editor is printed as it shows once set up in its place: in a window with a screen, else as if shown in its tab.
  val closed = if (GraphicsEnvironment.isHeadless()) null.also { UiNotifyConnector.shownWithoutScreen(editors.first().component) }
               else showInWindow(file.name, editors.first(), manager)
  // The output views fill themselves in the background (a table reads its rows).
  com.intellij.openapi.application.ApplicationManager.getApplication().awaitPooledWork()
  for (editor in editors) printEditor(editor, manager.topComponents[editor].orEmpty())
  printStructure(project, file, (editors.first() as? TextEditor)?.editor)
  if (closed != null) {
    System.getProperty("open.screenshot")?.let { path -> SwingUtilities.invokeAndWait { saveScreenshot(editors.first().component, path) } }
    val seconds = System.getProperty("open.seconds")?.toLongOrNull()
    if (seconds != null) closed.await(seconds, TimeUnit.SECONDS) else closed.await()
  }
}

private fun printEditor(fileEditor: FileEditor, top: List<javax.swing.JComponent>) {
  println("${fileEditor.file.path} in ${fileEditor.javaClass.simpleName}")
  top.filterIsInstance<EditorNotificationPanel>().forEach { println("[notice] ${it.getText()}") }
  val editor = (fileEditor as? TextEditor)?.editor ?: return
  println(if (editor.isViewer) "view only" else "editable")
  val document = editor.document
  if (!NotebookCellLines.hasSupport(editor)) {
    println(document.text)
    return
  }
  for (cell in NotebookCellLines.get(editor).intervals) {
    println("--- cell ${cell.ordinal + 1} ${cell.type.name.lowercase()}")
    if (cell.firstContentLine <= cell.lastContentLine) {
      println(document.getText(TextRange(document.getLineStartOffset(cell.firstContentLine), document.getLineEndOffset(cell.lastContentLine))))
    }
    // The outputs through their views: the views that the cell shows, or the data keys of the kinds that no view shows.
    val cellView = NotebookCellInlayManager.get(editor)?.getCell(cell.ordinal)
    cellView?.input?.let { print(describeComponent(it.component, "  ")) }
    val outputs = cellView?.outputs?.outputs?.get()
                  ?: com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor.EP_NAME.extensionList
                    .firstNotNullOfOrNull { it.extract(editor, cell) }.orEmpty().map { EditorCellOutput(listOf(it)) }
    for (output in outputs) {
      val key = output.dataKeys.first()
      val view = output.component
      if (view != null) print("  [output ${key.statisticKey.name.lowercase()} in ${view.javaClass.simpleName}]\n" + describeComponent(view, "    "))
      else println("  [output ${key.statisticKey.name.lowercase()}] ${key.contentForDiffing.toString().take(200).replace("\n", "\n  ")}")
    }
  }
}

/** The structure view of the file, as the Structure tool window shows it beside the editor. */
private fun printStructure(project: Project, file: com.intellij.openapi.vfs.VirtualFile, editor: com.intellij.openapi.editor.Editor?) {
  // Each provider is created anew on every call, where the IDE keeps one instance per registered
  // extension.
  val builder = Host.registrationsOf("com.intellij.fileEditorProvider")
    .map { Host.instantiate(Host.loadClass(it["implementation"]!!), project) }
    .filterIsInstance<com.intellij.openapi.fileEditor.ex.StructureViewFileEditorProvider>()
    .firstNotNullOfOrNull { it.getStructureViewBuilder(project, file) } as? com.intellij.ide.structureView.TreeBasedStructureViewBuilder ?: return
  println("structure:")
  fun print(element: com.intellij.ide.util.treeView.smartTree.TreeElement, depth: Int) {
    println("  ".repeat(depth) + element.getPresentation().getPresentableText())
    element.getChildren().forEach { print(it, depth + 1) }
  }
  builder.createStructureViewModel(editor).getRoot().getChildren().forEach { print(it, 1) }
}

/** Saves the notebook that [editor] shows and prints its cells as the notebook file now holds them. */
fun printSavedNotebook(editor: com.intellij.openapi.editor.Editor) {
  val file = editor.virtualFile ?: return
  FileDocumentManager.getInstance().let { it.saveDocument(it.getDocument(file) ?: return) }
  println("Saved ${file.path}:")
  for ((i, cell) in com.fasterxml.jackson.databind.ObjectMapper().readTree(file.readText()).path("cells").withIndex()) {
    println("--- cell ${i + 1} ${cell.path("cell_type").asText()}")
    println(cell.path("source").joinToString("") { it.asText() })
  }
}

/** Saves the window that shows [component] as a PNG image (-Dopen.screenshot=FILE.png). */
private fun saveScreenshot(component: java.awt.Component, path: String) {
  val window = SwingUtilities.getWindowAncestor(component)
  val image = java.awt.image.BufferedImage(window.width, window.height, java.awt.image.BufferedImage.TYPE_INT_RGB)
  window.paint(image.graphics)
  javax.imageio.ImageIO.write(image, "png", java.io.File(path))
  println("Screenshot: $path")
}

/** Shows the editor in a window with the notices above it; the latch opens when the window is closed. */
private fun showInWindow(title: String, fileEditor: FileEditor, manager: FileEditorManager): CountDownLatch {
  val closed = CountDownLatch(1)
  val north = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
  SwingUtilities.invokeAndWait {
    val frame = JFrame(title)
    frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    frame.contentPane.add(north, BorderLayout.NORTH)
    frame.contentPane.add(fileEditor.component, BorderLayout.CENTER)
    frame.addWindowListener(object : java.awt.event.WindowAdapter() {
      override fun windowClosed(e: java.awt.event.WindowEvent) = closed.countDown()
    })
    frame.setSize(800, 600)
    frame.isVisible = true
  }
  // The notices above the editor may come once it shows.
  SwingUtilities.invokeAndWait {
    manager.topComponents[fileEditor].orEmpty().forEach { north.add(it) }
    north.revalidate()
  }
  return closed
}

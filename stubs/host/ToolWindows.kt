// The start's `toolwindow ID` command: creates the tool window that plugin.xml registers under ID with its factory and
// prints its tabs and their fields; with a display (e.g. under Xvfb) the window is also shown, and with
// `-Dtoolwindow.screenshot=FILE.png` it is saved as an image. With `-Dtoolwindow.shown=ID` any command runs beside the
// tool window ID, which is printed at the end (see showToolWindowBeside).
package host

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JUPYTER_SESSION_LIFETIME_TOPIC
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterSessionLifetimeListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.GraphicsEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

/** Creates the registered tool window [id] for [project]; null when its factory says it is not available. */
suspend fun createToolWindow(project: Project, id: String, manager: ToolWindowManager = ToolWindowManager.getInstance(project)): ToolWindow? {
  val reg = Host.registrationsOf("com.intellij.toolWindow").firstOrNull { it["id"] == id }
    ?: throw UsageException("no tool window $id; tool windows: ${Host.registrationsOf("com.intellij.toolWindow").joinToString { it["id"] ?: "?" }}")
  val factory = Host.instantiate(Host.loadClass(reg["factoryClass"]!!), project) as ToolWindowFactory
  if (!factory.isApplicableAsync(project) || !factory.shouldBeAvailable(project)) return null
  val toolWindow = ToolWindow(id, project)
  manager.add(toolWindow)
  // The content is built at once here, while the IDE builds a tool window's content only when the
  // window is first shown.
  runOnEdt {
    factory.init(toolWindow)
    factory.createToolWindowContent(project, toolWindow)
  }
  return toolWindow
}

suspend fun toolwindow(project: Project, args: List<String>) {
  if (args.size !in 1..2) throw UsageException("usage: PROJECT_DIR toolwindow ID [BUTTON]")
  val toolWindow = createToolWindow(project, args[0]) ?: run {
    println("Tool window ${args[0]} is not available here")
    return
  }
  printToolWindow(toolWindow)
  // A click on the button with that text, as the user would give it; then what the window shows after the work it started.
  args.getOrNull(1)?.let { text ->
    val button = toolWindow.contentManager.contents.firstNotNullOfOrNull { findButton(it.component, text) }
      ?: throw UsageException("no button '$text' in tool window ${args[0]}")
    println("Clicked: $text")
    val before = Host.runningWork()
    runOnEdt { button.doClick() }
    Host.awaitBackgroundWork(before)
    repeat(2) { runOnEdt {} }
    printToolWindow(toolWindow)
  }
  val contents = toolWindow.contentManager.contents
  if (GraphicsEnvironment.isHeadless()) return
  runOnEdt {
    val tabs = JTabbedPane().apply { contents.forEach { addTab(it.displayName, it.component) } }
    tabs.selectedIndex = contents.indexOf(toolWindow.contentManager.selectedContent).coerceAtLeast(0)
    val frame = JFrame(args[0]).apply { contentPane = tabs; setSize(1000, 700); isVisible = true }
    System.getProperty("toolwindow.screenshot")?.let { path ->
      val image = BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB)
      frame.paint(image.graphics)
      ImageIO.write(image, "png", File(path))
      println("Screenshot: $path")
    }
    frame.dispose()
  }
}

/**
 * `-Dtoolwindow.shown=ID`: the tool window ID stays open beside the command, as in the IDE. The first of the command's
 * arguments that is a file of the project is selected in its editor first; the window is printed when a notebook's kernel
 * session is about to end (a run's variables are still there then), else after the command, by the function returned.
 */
suspend fun showToolWindowBeside(project: Project, args: List<String>): (() -> Unit)? {
  val id = System.getProperty("toolwindow.shown") ?: return null
  args.map { projectFile(project, it) }.firstOrNull { it.isFile }?.let { LocalFileSystem.getInstance().findFileByIoFile(it) }?.let { file ->
    FileEditorManager.getInstance(project).openFile(file, true)
  }
  val toolWindow = createToolWindow(project, id) ?: run {
    println("Tool window $id is not available here")
    return null
  }
  val printed = java.util.concurrent.atomic.AtomicBoolean()
  val print = {
    ApplicationManager.getApplication().awaitPooledWork()
    runOnEdt {}
    if (printed.compareAndSet(false, true)) printToolWindow(toolWindow)
  }
  project.messageBus.connect().subscribe(JUPYTER_SESSION_LIFETIME_TOPIC, object : JupyterSessionLifetimeListener {
    override fun sessionWillTerminate(file: BackedNotebookVirtualFile?) = print()
  })
  return print
}

internal fun runOnEdt(action: () -> Unit) {
  if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeAndWait(action)
}

private fun printToolWindow(toolWindow: ToolWindow) {
  val contents = toolWindow.contentManager.contents
  println("Tool window ${toolWindow.id}: ${contents.size} tabs, selected: ${toolWindow.contentManager.selectedContent?.displayName}")
  for (content in contents) {
    println("- ${content.displayName}")
    print(describeComponent(content.component, "    "))
  }
}

private fun findButton(component: java.awt.Component, text: String): javax.swing.AbstractButton? = when {
  component is javax.swing.AbstractButton && component.text == text && component.isShowingInTree() -> component
  component is java.awt.Container -> component.components.firstNotNullOfOrNull { findButton(it, text) }
  else -> null
}

private fun java.awt.Component.isShowingInTree(): Boolean = generateSequence(this) { it.parent }.all { it.isVisible }

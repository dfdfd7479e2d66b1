// The start's `toolwindow ID` command: creates the tool window that plugin.xml registers under ID with its factory and
// prints its tabs and their fields; with a display (e.g. under Xvfb) the window is also shown, and with
// `-Dtoolwindow.screenshot=FILE.png` it is saved as an image.
package host

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import java.awt.GraphicsEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

/** Creates the registered tool window [id] for [project]; null when its factory says it is not available. */
suspend fun createToolWindow(project: Project, id: String): ToolWindow? {
  val reg = Host.registrationsOf("com.intellij.toolWindow").firstOrNull { it["id"] == id }
    ?: throw UsageException("no tool window $id; tool windows: ${Host.registrationsOf("com.intellij.toolWindow").joinToString { it["id"] ?: "?" }}")
  val factory = Host.instantiate(Host.loadClass(reg["factoryClass"]!!), project) as ToolWindowFactory
  if (!factory.isApplicableAsync(project) || !factory.shouldBeAvailable(project)) return null
  val toolWindow = ToolWindow(id, project)
  runOnEdt {
    factory.init(toolWindow)
    factory.createToolWindowContent(project, toolWindow)
  }
  return toolWindow
}

suspend fun toolwindow(project: Project, args: List<String>) {
  if (args.size != 1) throw UsageException("usage: PROJECT_DIR toolwindow ID")
  val toolWindow = createToolWindow(project, args[0]) ?: run {
    println("Tool window ${args[0]} is not available here")
    return
  }
  val contents = toolWindow.contentManager.contents
  println("Tool window ${args[0]}: ${contents.size} tabs, selected: ${toolWindow.contentManager.selectedContent?.displayName}")
  for (content in contents) {
    println("- ${content.displayName}")
    print(describeComponent(content.component, "    "))
  }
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

private fun runOnEdt(action: () -> Unit) {
  if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeAndWait(action)
}

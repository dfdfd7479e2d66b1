// Stand-in for the IDE's tool windows: a tool window holds tabs (contents) made by its registered factory.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener

/**
 * Tabs of a tool window are kept in a list, and the first tab added is selected.
 */
class ContentManager {
  private val list = mutableListOf<Content>()
  var selectedContent: Content? = null
    private set

  val contents: Array<Content> get() = list.toTypedArray()

  fun addContent(content: Content) { list += content; if (selectedContent == null) selectedContent = content; listeners.forEach { it.contentAdded(ContentManagerEvent(content)) } }
  fun addContent(content: Content, index: Int) { list.add(index.coerceIn(0, list.size), content); if (selectedContent == null) selectedContent = content; listeners.forEach { it.contentAdded(ContentManagerEvent(content)) } }
  fun removeContent(content: Content, dispose: Boolean): Boolean = list.remove(content).also { removed ->
    if (selectedContent == content) selectedContent = list.firstOrNull()
    if (removed) listeners.forEach { it.contentRemoved(ContentManagerEvent(content)) }
    if (removed && dispose) Disposer.dispose(content)
  }

  private val listeners = java.util.concurrent.CopyOnWriteArrayList<ContentManagerListener>()
  fun addContentManagerListener(listener: ContentManagerListener) { listeners += listener }

  /**
   * Ignores dispose and tells no listener, unlike the IDE, which removes each content with its
   * events.
   */
  fun removeAllContents(dispose: Boolean) { list.clear(); selectedContent = null }
  /**
   * Neither checks that the content was added nor notifies listeners of the new selection.
   */
  fun setSelectedContent(content: Content) { selectedContent = content }
}

class ToolWindow(override val id: String, override val project: Project) : com.intellij.openapi.wm.ex.ToolWindowEx {
  override val disposable: Disposable = Disposer.newDisposable("ToolWindow $id")
  override val contentManager: ContentManager = ContentManager()
  var stripeTitle: String = id
    private set

  override fun setStripeTitle(title: String) { stripeTitle = title }

  /** Shows the tool window: it prints its title and the project's listeners hear that it was shown. */
  override fun activate(runnable: Runnable?) {
    isActive = true
    println("[tool window] $stripeTitle ($id) activated")
    contentManager.selectedContent?.let { print(host.describeComponent(it.component, "  ")) }
    project.messageBus.syncPublisher(com.intellij.openapi.wm.ex.ToolWindowManagerListener.TOPIC).toolWindowShown(this)
    runnable?.run()
  }
  /** Whether the tool window was shown (activated) since it was made. */
  var isActive: Boolean = false
    private set
  fun show() = show(null)
  fun show(runnable: Runnable?) = activate(runnable)

  /**
   * Only stored: removing the last content does not hide the tool window here, unlike the IDE.
   */
  var isToHideOnEmptyContent: Boolean = true
    private set

  fun setToHideOnEmptyContent(hide: Boolean) { isToHideOnEmptyContent = hide }

  var icon: javax.swing.Icon? = null
    private set
  fun setIcon(icon: javax.swing.Icon) { this.icon = icon }
}

interface ToolWindowFactory {
  fun init(toolWindow: ToolWindow) {}
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
  suspend fun isApplicableAsync(project: Project): Boolean = true
  fun shouldBeAvailable(project: Project): Boolean = true
}

enum class ToolWindowAnchor { TOP, LEFT, BOTTOM, RIGHT }

class RegisterToolWindowTask(val id: String, val anchor: ToolWindowAnchor = ToolWindowAnchor.BOTTOM, val canCloseContent: Boolean = true)

/** The project's tool windows, each made by its registered factory when first asked for; one that nothing registered is null. */
class ToolWindowManager private constructor(private val project: Project) {
  private val windows = java.util.concurrent.ConcurrentHashMap<String, ToolWindow>()

  fun getToolWindow(id: String): ToolWindow? = windows[id] ?: synchronized(this) {
    windows[id] ?: if (host.Host.registrationsOf("com.intellij.toolWindow").none { it["id"] == id }) null
                   else kotlinx.coroutines.runBlocking { host.createToolWindow(project, id, this@ToolWindowManager) }
  }

  internal fun add(toolWindow: ToolWindow) { windows[toolWindow.id] = toolWindow }

  /** Registers a tool window that no factory makes: the code fills it. */
  fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow = ToolWindow(task.id, project).also { add(it) }

  companion object {
    private val managers = java.util.concurrent.ConcurrentHashMap<Project, ToolWindowManager>()
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = managers.getOrPut(project) { ToolWindowManager(project) }
  }
}

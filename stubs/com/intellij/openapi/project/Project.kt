// Stand-in for the IDE's Project: a folder with its own services and message bus.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import host.Host
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

class Project(val basePath: String?) : UserDataHolderBase(), Disposable {
  private val services = Host.ServiceContainer(this)
  val messageBus: MessageBus = MessageBus(com.intellij.openapi.application.ApplicationManager.getApplication().messageBus).also { it.owner = this }
  val name: String get() = basePath?.let { Path.of(it).fileName?.toString() } ?: "project"
  var isDisposed: Boolean = false
    private set
  /**
   * Always false here, even for ProjectManager's defaultProject, unlike the IDE, whose default
   * project answers true.
   */
  val isDefault: Boolean get() = false
  val isOpen: Boolean get() = !isDisposed
  val isInitialized: Boolean get() = true
  val coroutineScope: CoroutineScope get() = services.scope
  val baseDir: VirtualFile? get() = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

  fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass) ?: error("No service ${serviceClass.name}")
  fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = services.get(serviceClass, create = false)

  /**
   * Only sets the flag here; the IDE also disposes the project's services and message bus.
   */
  override fun dispose() { isDisposed = true }
  override fun toString(): String = "Project($name)"
}

fun Project.guessProjectDir(): VirtualFile? = baseDir

object ProjectManager {
  val openProjects = mutableListOf<Project>()

  @JvmStatic
  fun getInstance(): ProjectManager = this

  val defaultProject: Project by lazy { Project(null) }
}

interface DumbAware

abstract class DumbAwareAction : com.intellij.openapi.actionSystem.AnAction, DumbAware {
  constructor() : super()
  constructor(text: String?) : super(text)
  constructor(text: String?, description: String?, icon: javax.swing.Icon?) : super(text, description, icon)
  constructor(text: () -> String) : super(text())

  companion object {
    @JvmStatic fun create(text: String, action: (com.intellij.openapi.actionSystem.AnActionEvent) -> Unit): DumbAwareAction =
      object : DumbAwareAction(text) {
        override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) = action(e)
      }
    @JvmStatic fun create(text: String?, icon: javax.swing.Icon?, action: (com.intellij.openapi.actionSystem.AnActionEvent) -> Unit): DumbAwareAction =
      object : DumbAwareAction(text, null, icon) {
        override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) = action(e)
      }
  }
}

/** Told about a project that is closing. */
interface ProjectCloseListener {
  fun projectClosingBeforeSave(project: Project) {}
  fun projectClosing(project: Project) {}
  fun projectClosed(project: Project) {}

  companion object {
    @JvmField val TOPIC: com.intellij.util.messages.Topic<ProjectCloseListener> =
      com.intellij.util.messages.Topic.create("project close", ProjectCloseListener::class.java)
  }
}

abstract class DumbAwareToggleAction(text: String? = null) : com.intellij.openapi.actionSystem.ToggleAction(text), DumbAware

class DumbService(private val project: Project) {
  /**
   * Never dumb here, nor from the static isDumb, unlike the IDE, which reports dumb mode while
   * indexes update.
   */
  val isDumb: Boolean get() = false

  companion object {
    @JvmStatic fun getInstance(project: Project): DumbService = DumbService(project)
    @JvmStatic fun isDumb(project: Project): Boolean = false
  }
}

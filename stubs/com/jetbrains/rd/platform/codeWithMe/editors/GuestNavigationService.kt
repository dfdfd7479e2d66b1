// Stand-in for the thin client's navigation through the host: with no host here, the file is opened in this process, and
// the highlighting daemon, which has nothing to highlight, reports its editors finished at once.
package com.jetbrains.rd.platform.codeWithMe.editors

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

class GuestNavigationService(private val project: Project) {
  /** Opens the file at the path, absolute or relative to the project folder. */
  fun navigateViaBackendAsync(path: String) {
    val file = File(path).takeIf { it.isAbsolute } ?: File(project.basePath ?: ".", path)
    val virtualFile = LocalFileSystem.getInstance().findFileByPath(file.path) ?: return
    val editors = FileEditorManager.getInstance(project).openFile(virtualFile, true)
    project.messageBus.syncPublisher(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC).daemonFinished(editors.toList())
  }

  companion object {
    private val instances = java.util.concurrent.ConcurrentHashMap<Project, GuestNavigationService>()
    @JvmStatic fun getInstance(project: Project): GuestNavigationService = instances.computeIfAbsent(project) { GuestNavigationService(it) }
  }
}

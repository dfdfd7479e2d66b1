package com.intellij.jupyter.core.core.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** A project's parent of notebook editors, and the scope of notebook work: both end with the project at the latest. */
@Service(Service.Level.PROJECT)
class NotebookDisposable(scope: CoroutineScope) : Disposable, CoroutineScope by scope {
  /**
   * Releases nothing itself; its children are disposed with it.
   */
  override fun dispose() {}

  companion object {
    /**
     * There is one instance per project, and its scope is the one the platform gives the service.
     */
    fun forProject(project: Project): NotebookDisposable = project.getService(NotebookDisposable::class.java)
  }
}

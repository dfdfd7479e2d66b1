package com.intellij.jupyter.core.core.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** A project's parent of notebook editors: they are disposed with the project at the latest. */
@Service(Service.Level.PROJECT)
class NotebookDisposable : Disposable {
  override fun dispose() {}

  companion object {
    fun forProject(project: Project): Disposable = project.getService(NotebookDisposable::class.java)
  }
}

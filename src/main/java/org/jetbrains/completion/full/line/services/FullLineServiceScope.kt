package org.jetbrains.completion.full.line.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine scope of full line work in a project, cancelled with the project.
 */
@Service(Service.Level.PROJECT)
class FullLineServiceScope(private val scope: CoroutineScope) {
  companion object {
    /**
     * Coroutines launched here end when the project closes, since the platform gives this project
     * service its scope.
     */
    fun fullLineProjectScope(project: Project): CoroutineScope = project.service<FullLineServiceScope>().scope
  }
}

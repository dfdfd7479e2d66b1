/*
 * Reports one modification count for all Amper module files of the project by summing each
 * module's source file stamp. A module without a source file or virtual file adds 0, and a project
 * without an Amper model counts 0.
 */
package com.intellij.packageChecker.amper

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.amper.project.entities.getAmperModel
import com.intellij.platform.backend.workspace.virtualFile

/** Changes whenever an Amper module file of the project changes. */
@Service(Service.Level.PROJECT)
class AmperFilesModificationTracker(private val project: Project) : ModificationTracker {
  /**
   * Editing a module file raises its stamp, so the sum rises with it.
   */
  override fun getModificationCount(): Long =
    project.getAmperModel()?.modules.orEmpty().sumOf { it.sourceFileUrl?.virtualFile?.modificationStamp ?: 0 }

  companion object {
    fun getInstance(project: Project): AmperFilesModificationTracker = project.service()
  }
}

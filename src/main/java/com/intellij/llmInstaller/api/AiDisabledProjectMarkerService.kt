package com.intellij.llmInstaller.api

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.project.guessProjectDir

/**
 * Finds the file by which a project turns AI features off: `.noai` in the project folder.
 */
@Service(Service.Level.APP)
class AiDisabledProjectMarkerService {
  /**
   * Null when the project folder cannot be guessed or holds no .noai directly; subfolders are not
   * searched.
   */
  fun findMarkerFile(project: Project): VirtualFile? = project.guessProjectDir()?.findChild(MARKER_FILE_NAME)

  companion object {
    const val MARKER_FILE_NAME: String = ".noai"

    fun getInstance(): AiDisabledProjectMarkerService = service()
  }
}

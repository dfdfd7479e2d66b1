// Stand-in for the IDE's handlers of files dropped on an editor (registered under fileDropHandler), and the manager that opens the rest.
package com.intellij.openapi.editor

import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

class FileDropEvent(val project: Project, val files: Collection<File>, val editor: Editor?)

interface FileDropHandler {
  suspend fun handleDrop(e: FileDropEvent): Boolean
}

/** Opens dropped files that no handler took in editor tabs. */
@Service(Service.Level.PROJECT)
class FileDropManager(private val project: Project) {
  fun openFilesInTab(editor: Editor?, files: Collection<File>) {
    files.mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }.forEach { FileEditorManager.getInstance(project).openFile(it, true) }
  }
}

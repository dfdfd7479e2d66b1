// Stand-in for the IDE's file chooser: with no one to choose here, the chooser gives the file named by -Dfile.chooser.path, if any.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

class FileChooserDescriptor(val chooseFiles: Boolean, val chooseFolders: Boolean) {
  var filterDescription: String? = null
    private set
  var extensions: List<String> = emptyList()
    private set

  fun withExtensionFilter(description: String, vararg extensions: String): FileChooserDescriptor = also {
    filterDescription = description
    this.extensions = extensions.toList()
  }

  fun isFileSelectable(file: VirtualFile): Boolean =
    (chooseFiles && !file.isDirectory && (extensions.isEmpty() || file.extension in extensions)) || (chooseFolders && file.isDirectory)
}

object FileChooserDescriptorFactory {
  @JvmStatic fun singleFile(): FileChooserDescriptor = FileChooserDescriptor(chooseFiles = true, chooseFolders = false)
}

object FileChooser {
  /**
   * Opens no dialog and ignores project and toSelect, so it returns null when the property is
   * unset or the file is missing or can't be selected.
   */
  @JvmStatic fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? =
    System.getProperty("file.chooser.path")?.let { LocalFileSystem.getInstance().findFileByPath(it) }?.takeIf { descriptor.isFileSelectable(it) }
}

// Stand-in for the IDE's in-memory virtual files: the text is kept in a temporary file, so documents read it as any other.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class LightVirtualFile private constructor(private val fileName: String, type: FileType?, file: File) : VirtualFile(file) {
  constructor(name: String, fileType: FileType?, text: CharSequence) :
    this(name, fileType, File.createTempFile("light", "-$name").apply { deleteOnExit(); writeText(text.toString()) })

  private var assignedType: FileType? = type

  override val name: String get() = fileName

  override var fileType: FileType
    get() = assignedType ?: super.fileType
    set(value) { assignedType = value }
}

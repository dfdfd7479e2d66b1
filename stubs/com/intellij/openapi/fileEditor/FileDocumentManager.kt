// Stand-in for the IDE's FileDocumentManager: one document per file, saved back to disk on request.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  /**
   * Any file that is not a folder gets a document here, while the IDE gives null for binary files.
   */
  fun getDocument(file: VirtualFile?): Document? =
    if (file == null || file.isDirectory) null else documents.getOrPut(file) { DocumentImpl(file.readText()).also { it.putUserData(FILE_KEY, file) } }

  fun getCachedDocument(file: VirtualFile): Document? = documents[file]
  fun getFile(document: Document): VirtualFile? = document.getUserData(FILE_KEY)
  fun saveDocument(document: Document) { getFile(document)?.setBinaryContent(document.text.toByteArray()) }
  /** Saves the documents that differ from their files; a file that is gone (e.g. deleted with its folder) stays gone. */
  fun saveAllDocuments() = documents.values.forEach { if (getFile(it)?.isValid == true && isDocumentUnsaved(it)) saveDocument(it) }
  fun isDocumentUnsaved(document: Document): Boolean = getFile(document)?.readText() != document.text

  companion object {
    private val FILE_KEY = Key<VirtualFile>("host.file")
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}

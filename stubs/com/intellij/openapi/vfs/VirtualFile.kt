// Stand-in for the IDE's virtual file system: files on the local disk.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.UserDataHolderBase
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Path

/**
 * Wraps a java.io.File and reads its name, content and flags from the disk on each access; writes
 * go straight to the disk.
 */
open class VirtualFile(private val file: File) : UserDataHolderBase() {
  open val name: String get() = file.name
  open val path: String get() = file.absolutePath.replace(File.separatorChar, '/')
  val canonicalPath: String? get() = runCatching { file.canonicalPath.replace(File.separatorChar, '/') }.getOrNull()
  val url: String get() = "file://$path"
  val presentableUrl: String get() = path
  open val extension: String? get() = file.extension.ifEmpty { null }
  val nameWithoutExtension: String get() = file.nameWithoutExtension
  val isDirectory: Boolean get() = file.isDirectory
  val isValid: Boolean get() = file.exists()
  val isWritable: Boolean get() = file.canWrite()
  val isInLocalFileSystem: Boolean get() = true
  val length: Long get() = file.length()
  val timeStamp: Long get() = file.lastModified()
  /**
   * The disk time again, unlike the IDE, where this stamp is kept by the virtual file system and
   * changes on each edit.
   */
  val modificationStamp: Long get() = file.lastModified()
  open val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
  val parent: VirtualFile? get() = file.absoluteFile.parentFile?.let { LocalFileSystem.getInstance().wrap(it) }
  val children: Array<VirtualFile> get() = file.listFiles()?.sortedBy { it.name }?.map { LocalFileSystem.getInstance().wrap(it) }?.toTypedArray() ?: emptyArray()
  /**
   * Always UTF-8, while the IDE takes the charset from the BOM, settings or detection.
   */
  val charset: Charset get() = Charsets.UTF_8
  val fileSystem: LocalFileSystem get() = LocalFileSystem.getInstance()

  fun exists(): Boolean = file.exists()
  fun toNioPath(): Path = file.toPath()
  fun contentsToByteArray(): ByteArray = file.readBytes()
  fun readText(): String = file.readText()
  fun findChild(name: String): VirtualFile? = File(file, name).takeIf { it.exists() }?.let { LocalFileSystem.getInstance().wrap(it) }
  fun findFileByRelativePath(relativePath: String): VirtualFile? =
    File(file, relativePath).takeIf { it.exists() }?.let { LocalFileSystem.getInstance().wrap(it) }
  fun setBinaryContent(content: ByteArray) = file.writeBytes(content)
  /**
   * Does nothing, where the IDE's refresh updates its cached view of the disk and fires change
   * events.
   */
  fun refresh(asynchronous: Boolean, recursive: Boolean) {}
  fun getInputStream(): java.io.InputStream = file.inputStream()
  fun getOutputStream(requestor: Any?): java.io.OutputStream = file.outputStream()

  override fun equals(other: Any?): Boolean = other is VirtualFile && other.path == path
  override fun hashCode(): Int = path.hashCode()
  override fun toString(): String = url
}

class LocalFileSystem private constructor() {
  private val files = java.util.concurrent.ConcurrentHashMap<String, VirtualFile>()

  fun wrap(file: File): VirtualFile = files.getOrPut(file.absoluteFile.normalize().path) { VirtualFile(file.absoluteFile.normalize()) }
  fun findFileByPath(path: String): VirtualFile? = File(path).takeIf { it.exists() }?.let { wrap(it) }
  fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
  fun findFileByIoFile(file: File): VirtualFile? = file.takeIf { it.exists() }?.let { wrap(it) }
  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFileByIoFile(file)
  fun findFileByNioFile(path: Path): VirtualFile? = findFileByIoFile(path.toFile())
  fun refreshAndFindFileByNioFile(path: Path): VirtualFile? = findFileByIoFile(path.toFile())

  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic fun getInstance(): LocalFileSystem = instance
  }
}

object VfsUtil {
  @JvmStatic fun loadText(file: VirtualFile): String = file.readText()
  @JvmStatic fun saveText(file: VirtualFile, text: String) = file.setBinaryContent(text.toByteArray())
  @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
    file.path.startsWith(ancestor.path + "/") || (!strict && file == ancestor)
  @JvmStatic fun findFile(path: Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)
  @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? =
    if (file.path.startsWith(ancestor.path + "/")) file.path.removePrefix(ancestor.path + "/") else null
}

fun VirtualFile.readText(): String = contentsToByteArray().toString(Charsets.UTF_8)

fun VirtualFile.findPsiFile(project: com.intellij.openapi.project.Project): com.intellij.psi.PsiFile? =
  com.intellij.psi.PsiManager.getInstance(project).findFile(this)

/** The document of this file. */
fun VirtualFile.findDocument(): com.intellij.openapi.editor.Document? =
  com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(this)

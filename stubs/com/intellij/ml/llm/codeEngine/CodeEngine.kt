// Stand-in for the AI core plug-in's code engine bindings: the project's files, documents and editors as the context library reads them.
package com.intellij.ml.llm.codeEngine

import ai.grazie.code.features.common.completion.context.strategy.CodeDocuments
import ai.grazie.code.features.common.completion.context.strategy.CodeEditorActivity
import ai.grazie.code.features.common.completion.context.strategy.CodeFileSystem
import ai.grazie.code.features.common.completion.context.strategy.CodeLanguages
import ai.grazie.code.features.common.completion.context.strategy.CodeWorkspace
import com.intellij.ml.llm.privacy.isAiIgnoreBlocked
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Path

sealed class IJVirtualPath {
  class Real(val value: VirtualFile) : IJVirtualPath() {
    override fun equals(other: Any?): Boolean = other is Real && other.value == value
    override fun hashCode(): Int = value.hashCode()
  }

  class Ephemeral(val value: Path) : IJVirtualPath() {
    override fun equals(other: Any?): Boolean = other is Ephemeral && other.value == value
    override fun hashCode(): Int = value.hashCode()
  }
}

fun VirtualFile.toVirtualPath(): IJVirtualPath = IJVirtualPath.Real(this)

object IJLanguageProvider : CodeLanguages

sealed class IJFileSystemProvider : CodeFileSystem<IJVirtualPath> {
  override fun read(path: IJVirtualPath): String? = when (path) {
    is IJVirtualPath.Real -> runCatching { path.value.readText() }.getOrNull()
    is IJVirtualPath.Ephemeral -> runCatching { path.value.toFile().readText() }.getOrNull()
  }

  override fun extension(path: IJVirtualPath): String? = when (path) {
    is IJVirtualPath.Real -> path.value.extension
    is IJVirtualPath.Ephemeral -> path.value.toFile().extension
  }

  object ReadOnly : IJFileSystemProvider()
  object Read : IJFileSystemProvider()
}

/** The project's files: every regular file under its folder, hidden and build folders and those that .aiignore excludes left out. */
class IJProjectWorkspaceProvider(private val project: Project) : CodeWorkspace<IJVirtualPath> {
  override fun files(): List<IJVirtualPath> {
    val base = project.basePath?.let(::File) ?: return emptyList()
    return base.walkTopDown()
      .onEnter { it == base || !(it.name.startsWith(".") || it.name == "target" || it.name == "build" || it.name == "node_modules") }
      .filter { it.isFile && it.length() < MAX_FILE_SIZE }
      .take(MAX_FILES)
      .mapNotNull { com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByIoFile(it)?.takeUnless(project::isAiIgnoreBlocked)?.toVirtualPath() }
      .toList()
  }

  private companion object {
    const val MAX_FILES = 2000
    const val MAX_FILE_SIZE = 512 * 1024L
  }
}

/** The stand-in keeps no editor history, so no file counts as recently visited. */
class IJEditorActivityProvider(private val project: Project) : CodeEditorActivity<IJVirtualPath> {
  override fun recentFiles(): List<IJVirtualPath> = emptyList()
}

/** Open documents win over the text on disk. */
object IJProjectDocumentProvider : CodeDocuments<IJVirtualPath> {
  override fun text(path: IJVirtualPath): String? =
    (path as? IJVirtualPath.Real)?.let { FileDocumentManager.getInstance().getCachedDocument(it.value)?.text }
}

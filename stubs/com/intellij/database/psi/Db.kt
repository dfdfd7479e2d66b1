// Stand-in for the Database plug-in's model of the project's data sources: each data source is the introspected schema that the IDE
// keeps, here the CREATE TABLE statements of PROJECT/.idea/dataSources/NAME.ddl; no database is connected.
package com.intellij.database.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import host.TreeElement
import host.TreePsiFile
import java.io.File

interface DbElement : PsiElement {
  val name: String
}

/** An object of a data source's model. */
interface DbObject : DbElement {
  val dataSource: DbDataSource
  val dasParent: Any? get() = null
  fun getDasChildren(kind: Any?): List<Any> = emptyList()
}

class DbDataSource(project: Project, name: String, document: Document, file: VirtualFile) : TreePsiFile(project, name, document, file), DbElement {
  val tables: List<DbTable> get() = children.filterIsInstance<DbTable>()

  override fun parse(): List<PsiElement> =
    Regex("""(?is)create\s+table\s+(?:if\s+not\s+exists\s+)?["`]?([\w.]+)["`]?\s*\(.*?\)\s*;""").findAll(text).map {
      DbTable(this, it.range.first, it.range.last + 1, it.groupValues[1].substringAfterLast('.'))
    }.toList()

  companion object {
    /** The data sources of [project], one per .ddl file of its .idea/dataSources folder. */
    fun all(project: Project): List<DbDataSource> {
      val folder = File(project.basePath ?: return emptyList(), ".idea/dataSources")
      return folder.listFiles { f -> f.extension == "ddl" }.orEmpty().sortedBy { it.name }.mapNotNull { f ->
        val vf = LocalFileSystem.getInstance().findFileByIoFile(f) ?: return@mapNotNull null
        DbDataSource(project, f.nameWithoutExtension, FileDocumentManager.getInstance().getDocument(vf)!!, vf)
      }
    }
  }
}

class DbTable(override val dataSource: DbDataSource, start: Int, end: Int, override val name: String) : TreeElement(dataSource, start, end), DbObject

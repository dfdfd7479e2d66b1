// Stand-in for the PSI of the language plug-ins the checker reads (JSON, XML, TOML, go.mod): a tree parsed from the document on each change.
package host

import com.goide.vgo.mod.psi.VgoFile
import com.intellij.json.psi.JsonFile
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile

/** The PSI file that the language plug-in of [name] would build. */
fun createPsiFile(project: Project, name: String, document: Document, file: VirtualFile?): PsiFile = when {
  name == "go.mod" -> VgoFile(project, name, document, file)
  name.endsWith(".json") -> JsonFile(project, name, document, file)
  name.endsWith(".xml") || name.endsWith(".iml") || name.endsWith(".html") || name.endsWith(".htm") -> XmlFile(project, name, document, file)
  name.endsWith(".css") -> com.intellij.psi.css.CssFile(project, name, document, file)
  name.endsWith(".sql") -> com.intellij.sql.psi.SqlFile(project, name, document, file)
  name.endsWith(".yaml") || name.endsWith(".yml") -> org.jetbrains.yaml.psi.YAMLFile(project, name, document, file)
  name.endsWith(".rbs") -> com.intellij.lang.ruby.rbs.psi.RbsPsiFile(project, name, document, file)
  name.substringAfterLast('.') in setOf("c", "h", "cpp", "hpp", "cc") -> com.jetbrains.cidr.lang.psi.OCFileImpl(project, name, document, file)
  name.endsWith(".toml") || name == "poetry.lock" || name == "uv.lock" -> org.toml.lang.psi.TomlFile(project, name, document, file)
  else -> PlainPsiFile(project, name, document, file)
}

/** A file whose children are parsed from its document again after each change. */
abstract class TreePsiFile(override val project: Project, override val name: String, val document: Document, override val virtualFile: VirtualFile?) :
  UserDataHolderBase(), PsiFile {
  private var parsedAt = -1L
  private var parsed: List<PsiElement> = emptyList()

  override val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
  override val language: Language get() = (fileType as? LanguageFileType)?.language ?: Language.ANY
  override val text: String get() = document.text
  override val textRange: TextRange get() = TextRange(0, document.textLength)
  override val parent: PsiElement? get() = null
  override val modificationStamp: Long get() = document.modificationStamp

  override val children: Array<PsiElement>
    @Synchronized get() {
      if (parsedAt != document.modificationStamp) { parsed = parse(); parsedAt = document.modificationStamp }
      return parsed.toTypedArray()
    }

  /** The top elements of the file; each element keeps its own children. */
  protected abstract fun parse(): List<PsiElement>

  override fun findElementAt(offset: Int): PsiElement? {
    var element: PsiElement = this
    while (true) element = element.children.firstOrNull { it.textRange.contains(offset) } ?: return element.takeIf { it !== this }
  }

  override fun toString(): String = "${javaClass.simpleName}:$name"
}

/** An element of a [TreePsiFile]: a range of its text, ended once the parser has read its children. */
open class TreeElement(override val parent: PsiElement, val start: Int, var end: Int = start) : UserDataHolderBase(), PsiElement {
  val kids: MutableList<PsiElement> = mutableListOf()
  override val textRange: TextRange get() = TextRange(start, end)
  override val project: Project get() = parent.project
  override val language: Language get() = parent.language
  override val text: String get() = textRange.substring(containingFile!!.text)
  override val children: Array<PsiElement> get() = kids.toTypedArray()
  override fun toString(): String = "${javaClass.simpleName}($text)"
}

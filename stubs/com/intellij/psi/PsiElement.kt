// Stand-in for the IDE's PSI: elements, files and the managers that give them for a document or file.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import host.PlainPsiFile
import java.util.concurrent.ConcurrentHashMap

interface PsiElement : UserDataHolder {
  val project: Project
  val language: Language
  val text: String
  val textRange: TextRange
  val textOffset: Int get() = textRange.startOffset
  val textLength: Int get() = textRange.length
  val startOffsetInParent: Int get() = textRange.startOffset - (parent?.textRange?.startOffset ?: 0)
  val parent: PsiElement?
  val children: Array<PsiElement>
  val firstChild: PsiElement? get() = children.firstOrNull()
  val lastChild: PsiElement? get() = children.lastOrNull()
  val nextSibling: PsiElement? get() = parent?.children?.let { it.getOrNull(it.indexOf(this) + 1) }
  val prevSibling: PsiElement? get() = parent?.children?.let { it.getOrNull(it.indexOf(this) - 1) }
  val containingFile: PsiFile? get() = generateSequence(this) { it.parent }.last() as? PsiFile
  /**
   * Always true here; in IntelliJ an element stops being valid once its file is reparsed or
   * deleted.
   */
  val isValid: Boolean get() = true
  val isPhysical: Boolean get() = true
  val references: Array<PsiReference> get() = emptyArray()
  val reference: PsiReference? get() = null
  val node: com.intellij.lang.ASTNode get() = com.intellij.lang.PsiAstNode(this)

  /**
   * By default gives null here, unlike IntelliJ, which gives the leaf element at the offset.
   */
  fun findElementAt(offset: Int): PsiElement? = null
  fun textMatches(text: CharSequence): Boolean = this.text == text.toString()
  fun textContains(c: Char): Boolean = text.contains(c)
  fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
  fun acceptChildren(visitor: PsiElementVisitor) = children.forEach { it.accept(visitor) }
  /** A copy outside the tree; plain elements are their own copy. */
  fun copy(): PsiElement = this
}

interface PsiReference {
  val element: PsiElement
  fun resolve(): PsiElement?
}

interface PsiFile : PsiElement {
  val virtualFile: VirtualFile?
  val name: String
  val fileType: FileType
  val originalFile: PsiFile get() = this
  val viewProvider: FileViewProvider get() = FileViewProvider(this)
  val modificationStamp: Long get() = 0
  val manager: PsiManager get() = PsiManager.getInstance(project)
  /** The document of the file, or of its text when the file was made from text. */
  val fileDocument: Document
    get() = PsiDocumentManager.getInstance(project).getDocument(this) ?: com.intellij.openapi.editor.impl.DocumentImpl(text)
}

class FileViewProvider(private val file: PsiFile) {
  val baseLanguage: Language get() = file.language
  val languages: Set<Language> get() = setOf(file.language)
  val virtualFile: VirtualFile? get() = file.virtualFile
  val document: Document get() = virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) } ?: file.fileDocument
  fun getPsi(language: Language): PsiFile? = file.takeIf { it.language == language }
  fun findElementAt(offset: Int): PsiElement? = file.findElementAt(offset)
  fun findElementAt(offset: Int, language: Language): PsiElement? = file.findElementAt(offset)
}

interface PsiWhiteSpace : PsiElement
interface PsiComment : PsiElement
interface PsiErrorElement : PsiElement {
  val errorDescription: String get() = ""
}

/** A reference that may resolve to several elements. */
interface PsiPolyVariantReference : PsiReference {
  fun multiResolve(incompleteCode: Boolean): Array<ResolveResult>
}

open class ResolveResult(val element: PsiElement?) {
  val isValidResult: Boolean get() = element != null
}

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
  open fun visitFile(file: PsiFile) = visitElement(file)
}

open class PsiRecursiveElementVisitor : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) = element.acceptChildren(this)
}

class PsiManager private constructor(val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()

  /** A file whose editor shows a document of its own (a notebook's cells) keeps that document's PSI on the file. */
  fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory) return null
    file.getUserData(PsiDocumentManager.PSI_FILE)?.let { return it }
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    return files.getOrPut(file) { host.createPsiFile(project, file.name, document, file) }
  }

  fun findDirectory(file: VirtualFile): Any? = null

  companion object {
    private val managers = ConcurrentHashMap<Project, PsiManager>()
    @JvmStatic fun getInstance(project: Project): PsiManager = managers.getOrPut(project) { PsiManager(project) }
  }
}

class PsiDocumentManager private constructor(val project: Project) {
  /** The PSI of a document that belongs to no file on disk (e.g. a notebook's cell text) is kept on the document. */
  fun getPsiFile(document: Document): PsiFile? =
    document.getUserData(PSI_FILE) ?: FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  fun performForCommittedDocument(document: Document, action: Runnable) = action.run()

  fun getDocument(file: PsiFile): Document? = (file as? PlainPsiFile)?.document ?: (file as? host.TreePsiFile)?.document
  fun getCachedDocument(file: PsiFile): Document? = getDocument(file)
  /**
   * Commits do nothing here and every document counts as committed; IntelliJ reparses the PSI on
   * commit and reports a document that changed since as uncommitted.
   */
  fun commitDocument(document: Document) {}
  fun commitAllDocuments() {}
  fun isCommitted(document: Document): Boolean = true
  fun isUncommited(document: Document): Boolean = false
  fun hasUncommitedDocuments(): Boolean = false
  fun doPostponedOperationsAndUnblockDocument(document: Document) {}

  companion object {
    private val managers = ConcurrentHashMap<Project, PsiDocumentManager>()
    @JvmStatic fun getInstance(project: Project): PsiDocumentManager = managers.getOrPut(project) { PsiDocumentManager(project) }
    @JvmField val PSI_FILE: com.intellij.openapi.util.Key<PsiFile> = com.intellij.openapi.util.Key.create("DOCUMENT_PSI_FILE")
  }
}

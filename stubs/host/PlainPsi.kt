// Stand-in for the PSI that the IDE's language plug-ins build: a file over its document whose leaves are words, spaces and single signs.
package host

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace

open class PlainLeaf(override val parent: PsiFile, override val textRange: TextRange) : UserDataHolderBase(), PsiElement {
  override val project: Project get() = parent.project
  override val language: Language get() = parent.language
  override val text: String get() = textRange.subSequence(parent.text).toString()
  override val children: Array<PsiElement> get() = emptyArray()
  override fun toString(): String = "PsiElement($text)"
}

class PlainWhiteSpace(parent: PsiFile, range: TextRange) : PlainLeaf(parent, range), PsiWhiteSpace

open class PlainPsiFile(override val project: Project, override val name: String, val document: Document, override val virtualFile: VirtualFile?) :
  UserDataHolderBase(), PsiFile {
  override val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
  override val language: Language get() = (fileType as? LanguageFileType)?.language ?: PlainTextLanguage.INSTANCE
  override val text: String get() = document.text
  override val textRange: TextRange get() = TextRange(0, document.textLength)
  override val parent: PsiElement? get() = null
  override val modificationStamp: Long get() = document.modificationStamp
  /**
   * Unlike the IDE's PSI, which keeps its elements until the file changes, this stub cuts the text
   * into new leaves on every read, so two reads never give the same objects.
   */
  override val children: Array<PsiElement>
    get() {
      val text = document.text
      val leaves = mutableListOf<PsiElement>()
      var i = 0
      while (i < text.length) {
        val start = i
        val c = text[i]
        when {
          c.isWhitespace() -> { while (i < text.length && text[i].isWhitespace()) i++; leaves += PlainWhiteSpace(this, TextRange(start, i)) }
          c.isLetterOrDigit() || c == '_' -> { while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++; leaves += PlainLeaf(this, TextRange(start, i)) }
          else -> { i++; leaves += PlainLeaf(this, TextRange(start, i)) }
        }
      }
      return leaves.toTypedArray()
    }

  override fun findElementAt(offset: Int): PsiElement? = children.firstOrNull { it.textRange.contains(offset) }
  override fun toString(): String = "PsiFile:$name"
}

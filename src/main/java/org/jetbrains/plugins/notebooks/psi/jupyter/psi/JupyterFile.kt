/*
 * Presents a notebook's document as a PSI file with no parsed tree. Every property reads through
 * to the document or the virtual file on each access, so text, range and modification stamp follow
 * edits. The file has no parent and no children.
 */
package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** The PSI file of a notebook: the cells' text as the notebook editor shows it, "#%%" markers included. */
class JupyterFile(override val project: Project, val document: Document, override val virtualFile: VirtualFile?) : UserDataHolderBase(), PsiFile {
  /**
   * A file without a virtual file still gets a name, the fixed "notebook.ipynb".
   */
  override val name: String get() = virtualFile?.name ?: "notebook.ipynb"
  override val fileType: FileType get() = JupyterFileType
  override val language: Language get() = JupyterLanguage
  override val text: String get() = document.text
  /**
   * Always starts at 0 and ends at the document's length, so it covers all the text.
   */
  override val textRange: TextRange get() = TextRange(0, document.textLength)
  override val parent: PsiElement? get() = null
  override val children: Array<PsiElement> get() = emptyArray()
  override val modificationStamp: Long get() = document.modificationStamp
  override val fileDocument: Document get() = document
  override fun toString(): String = "JupyterFile:$name"
}

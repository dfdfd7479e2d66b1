// Stand-in for the SQL plug-in's file implementation, its helpers (traverser, dialect) and its factory of files made from text.
package com.intellij.sql.psi.impl

import com.intellij.lang.Language
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.sql.psi.SqlFile
import com.intellij.sql.psi.SqlLanguage

class SqlFileImpl(project: Project, name: String, text: CharSequence, file: VirtualFile?) : SqlFile(project, name, DocumentImpl(text), file) {
  private var original: PsiFile? = null

  override val originalFile: PsiFile get() = original ?: this

  fun setOriginalFile(file: PsiFile) { original = file }
}

object SqlImplUtil {
  @JvmStatic fun sqlTraverser(root: PsiElement): SyntaxTraverser<PsiElement> = SyntaxTraverser.psiTraverser(root)

  /** The SQL dialect of [file]; the stand-in knows generic SQL only. */
  @JvmStatic fun getSqlDialectSafe(file: PsiFile?): Language = SqlLanguage.INSTANCE
}

object SqlPsiElementFactory {
  /**
   * Ignores dialect, context and eventSystemEnabled, so every file is generic SQL; the SQL plug-in
   * builds the file in the given dialect.
   */
  @JvmStatic
  fun createROFileFromText(name: String, text: CharSequence, dialect: Language, project: Project, context: PsiElement?, eventSystemEnabled: Boolean): PsiFile =
    SqlFileImpl(project, name, text, null)
}

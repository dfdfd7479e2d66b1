// Stand-in for the Kotlin plug-in's PSI: files and scripts, string templates, import directives and the PSI factory.
// No Kotlin parser is here: a file made from text has no Kotlin elements below it.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import host.PlainPsiFile

/**
 * Here replace changes no tree and returns its argument; the platform's inserts a copy and returns
 * that.
 */
interface KtElement : PsiElement {
  /** Puts [newElement] in this element's place and returns it. */
  fun replace(newElement: PsiElement): PsiElement = newElement
}
interface KtExpression : KtElement
interface KtBlockExpression : KtExpression
interface KtStringTemplateExpression : KtExpression
interface KtStringTemplateEntry : KtElement
interface KtImportDirective : KtElement

interface KtScript : KtElement {
  val blockExpression: KtBlockExpression
}

open class KtFile(project: Project, name: String, text: CharSequence) : PlainPsiFile(project, name, DocumentImpl(text), null), KtElement {
  open val script: KtScript? get() = null
  override var originalFile: PsiFile = this
}

/** A piece of Kotlin code read in the context of [context]. */
class KtBlockCodeFragment(project: Project, name: String, text: CharSequence, imports: String?, val context: PsiElement?) :
  KtFile(project, name, text)

class KtPsiFactory private constructor(private val project: Project) {
  fun createFile(fileName: String, text: String): KtFile = KtFile(project, fileName, text)

  companion object {
    @JvmStatic fun contextual(context: PsiElement): KtPsiFactory = KtPsiFactory(context.project)
  }
}

// Stand-in for the IDE's PSI leaf: a token of a file.
package com.intellij.psi.impl.source.tree

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement

/**
 * Built here from a parent and a text range, with the text cut from the file; the IDE's leaf is
 * built from an element type and its own text.
 */
open class LeafPsiElement(override val parent: PsiElement, override val textRange: TextRange) : UserDataHolderBase(), PsiElement {
  override val project: Project get() = parent.project
  override val language: Language get() = parent.language
  override val text: String get() = textRange.substring(containingFile!!.text)
  override val children: Array<PsiElement> get() = emptyArray()
}

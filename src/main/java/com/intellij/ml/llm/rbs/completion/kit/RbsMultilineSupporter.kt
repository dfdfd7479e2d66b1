/*
 * Decides whether a multiline completion may be offered at a caret offset in an RBS file. The
 * caret must be at a line end, and the nearest enclosing element decides. Container declarations
 * and the file allow it. Method members, module type parameter lists and proc types allow it only
 * once their last method type, type parameter or parameter ends at or before the caret.
 */
package com.intellij.ml.llm.rbs.completion.kit

import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclaration
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement
import com.intellij.lang.ruby.rbs.psi.RbsMethodMember
import com.intellij.lang.ruby.rbs.psi.RbsModuleTypeParams
import com.intellij.lang.ruby.rbs.psi.RbsProcType
import com.intellij.lang.ruby.rbs.psi.RbsPsiFile
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.psi.util.endOffset
import com.intellij.ruby.rbs.frontback.psi.tree.RbsElementTypesGenerated
import com.intellij.util.DocumentUtil

class RbsMultilineSupporter : MLCompletionMultilineSupporter {
  private val parentClasses: Array<Class<out PsiElement>> = arrayOf(
    RbsContainerDeclarationElement::class.java,
    RbsMethodMember::class.java,
    RbsModuleTypeParams::class.java,
    RbsProcType::class.java,
    RbsPsiFile::class.java,
  )

  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean {
    if (!DocumentUtil.isAtLineEnd(offset, document)) return false

    val parent = findParent(element) ?: return false
    return when (parent) {
      is RbsContainerDeclaration,
      is RbsPsiFile,
        -> true
      is RbsMethodMember -> {
        // A method whose last type ends at 50 is rejected with the caret at 40, since the caret is
        // still inside the signature. An empty type list allows it.
        if (parent.methodTypeList.isNotEmpty() && parent.methodTypeList.last().endOffset > offset) return false
        true
      }
      is RbsModuleTypeParams -> {
        if (parent.moduleTypeParamList.isNotEmpty() && parent.moduleTypeParamList.last().endOffset > offset) return false
        true
      }
      is RbsProcType -> {
        if (parent.paramList.isNotEmpty() && parent.paramList.last().endOffset > offset) return false
        true
      }
      else -> false
    }
  }

  private fun findParent(element: PsiElement): PsiElement? {
    val e = if (element is PsiWhiteSpace) {
      // Whitespace at the caret is replaced by the preceding visible leaf so the search starts
      // from real code; the whitespace itself is kept when nothing precedes it.
      PsiTreeUtil.prevVisibleLeaf(element) ?: element
    }
    else element
    val next = PsiTreeUtil.nextVisibleLeaf(e)
    // Passing true makes the search strict, so e itself is skipped and only its ancestors are
    // matched.
    val parent = PsiTreeUtil.getParentOfType(e, true, *parentClasses)

    // Inside a proc type that is not closed right after the caret, look further up
    if (parent is RbsProcType && next != null && next.elementType != RbsElementTypesGenerated.RBS_KRPAREN) {
      return findParent(parent)
    }
    return parent
  }
}

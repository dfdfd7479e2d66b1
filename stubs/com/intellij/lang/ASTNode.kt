// Stand-in for the IDE's AST nodes: a view of a PSI element as a typed node among its siblings.
package com.intellij.lang

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

interface ASTNode {
  val elementType: IElementType
  val psi: PsiElement
  val text: String get() = psi.text
  val textLength: Int get() = psi.textLength
  val startOffset: Int get() = psi.textRange.startOffset
  val firstChildNode: ASTNode? get() = psi.firstChild?.node
  val lastChildNode: ASTNode? get() = psi.lastChild?.node
  val treeNext: ASTNode? get() = psi.nextSibling?.node
  val treePrev: ASTNode? get() = psi.prevSibling?.node
  val treeParent: ASTNode? get() = psi.parent?.node
  fun getChildren(filter: TokenSet?): Array<ASTNode> =
    psi.children.map { it.node }.filter { filter == null || filter.contains(it.elementType) }.toTypedArray()
}

/** A stand-in PSI element that knows the type of its node. */
interface ElementTypeHolder {
  val nodeType: IElementType
}

/** The node of a PSI element; elements of no known type are plain PSI elements. */
class PsiAstNode(override val psi: PsiElement) : ASTNode {
  override val elementType: IElementType get() = (psi as? ElementTypeHolder)?.nodeType ?: PLAIN_PSI_ELEMENT
  override fun equals(other: Any?): Boolean = other is PsiAstNode && other.psi == psi
  override fun hashCode(): Int = psi.hashCode()

  companion object {
    @JvmField val PLAIN_PSI_ELEMENT = IElementType("PSI_ELEMENT", null)
  }
}

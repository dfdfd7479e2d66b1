// Stand-in for the XML plug-in's PSI element type and the node of a tag with its end-tag tokens.
package com.intellij.psi.xml

import com.intellij.lang.ASTNode
import com.intellij.lang.ElementTypeHolder
import com.intellij.lang.PsiAstNode
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

interface XmlElement : PsiElement

/** The node of [tag]: its children are its elements' nodes, then the token that ends it (`</` or `/>`), if written. */
internal class XmlTagNode(override val psi: XmlTag) : ASTNode {
  override val elementType: IElementType get() = (psi as? ElementTypeHolder)?.nodeType ?: PsiAstNode.PLAIN_PSI_ELEMENT

  private val childNodes: List<ASTNode> by lazy {
    val text = psi.text
    val end = when {
      text.endsWith("/>") -> XmlTokenType.XML_EMPTY_ELEMENT_END
      text.endsWith(">") && text.lastIndexOf("</").let { it > 0 && text.substring(it + 2).removeSuffix(">").trim() .isNotEmpty() } ->
        XmlTokenType.XML_END_TAG_START
      else -> null
    }
    // Holds no start-tag, name or text tokens, unlike the XML plug-in's tag node.
    val kids = psi.children.map { it.node }
    if (end == null) kids else kids + TokenNode(end)
  }

  override val firstChildNode: ASTNode? get() = childNodes.firstOrNull()
  override val lastChildNode: ASTNode? get() = childNodes.lastOrNull()

  private inner class TokenNode(override val elementType: IElementType) : ASTNode {
    override val psi: PsiElement get() = this@XmlTagNode.psi
    override val treeNext: ASTNode? get() = null
    override val firstChildNode: ASTNode? get() = null
    override val lastChildNode: ASTNode? get() = null
  }
}

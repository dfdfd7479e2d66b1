// Stand-in for the IDE's role finder: the first child node of one of the given types.
package com.intellij.psi.tree

import com.intellij.lang.ASTNode

class DefaultRoleFinder(private vararg val types: IElementType) {
  fun findChild(parent: ASTNode): ASTNode? = generateSequence(parent.firstChildNode) { it.treeNext }.firstOrNull { it.elementType in types }
}

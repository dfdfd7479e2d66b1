// Stand-in for the IDE's PSI sequence helpers: parents, siblings and the element type of an element.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

/**
 * Does not stop at the file, unlike the IDE's sequence.
 */
fun PsiElement.parents(withSelf: Boolean): Sequence<PsiElement> = generateSequence(if (withSelf) this else parent) { it.parent }

fun PsiElement.siblings(forward: Boolean = true, withSelf: Boolean = true): Sequence<PsiElement> =
  generateSequence(if (withSelf) this else if (forward) nextSibling else prevSibling) { if (forward) it.nextSibling else it.prevSibling }

/** The token or node type of the element; plain elements have none. */
val PsiElement.elementType: IElementType? get() = node?.elementType

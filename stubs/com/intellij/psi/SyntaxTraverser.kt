// Stand-in for the IDE's SyntaxTraverser: the PSI tree below a root in pre-order, limited to the elements that touch a range.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

class SyntaxTraverser<T> private constructor(private val root: PsiElement?, private val range: TextRange?,
                                              private val rangeCondition: ((T) -> Boolean)? = null) : Iterable<T> {
  fun withRoot(root: PsiElement?): SyntaxTraverser<T> = SyntaxTraverser(root, range, rangeCondition)

  /** Keeps the elements that satisfy [condition] and walks only into them. */
  fun onRange(condition: (T) -> Boolean): SyntaxTraverser<T> = SyntaxTraverser(root, range, condition)

  /** Keeps the elements whose range intersects [range] (touching counts) and walks only into them. */
  fun onRange(range: TextRange): SyntaxTraverser<T> = SyntaxTraverser(root, range)

  @Suppress("UNCHECKED_CAST")
  override fun iterator(): Iterator<T> = sequence {
    val stack = ArrayDeque<PsiElement>()
    root?.let(stack::addLast)
    while (stack.isNotEmpty()) {
      val element = stack.removeLast()
      if (range != null && !element.textRange.intersects(range)) continue
      @Suppress("UNCHECKED_CAST")
      if (rangeCondition != null && !rangeCondition.invoke(element as T)) continue
      yield(element as T)
      element.children.reversed().forEach(stack::addLast)
    }
  }.iterator()

  companion object {
    @JvmStatic fun psiTraverser(): SyntaxTraverser<PsiElement> = SyntaxTraverser(null, null)
    @JvmStatic fun psiTraverser(root: PsiElement?): SyntaxTraverser<PsiElement> = SyntaxTraverser(root, null)
  }
}

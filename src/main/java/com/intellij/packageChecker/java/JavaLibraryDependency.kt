/*
 * Wraps a library as a dependency, and walks object graphs depth first while subclasses supply
 * each node's children.
 */
package com.intellij.packageChecker.java

import com.intellij.openapi.roots.libraries.Library
import com.intellij.packageChecker.model.LibraryDependency

class JavaLibraryDependency(override val library: Library) : LibraryDependency

/**
 * Walks a graph depth first from [roots], each node once, so cycles end.
 */
abstract class AbstractObjectGraphIterator<T>(roots: List<T>) : Iterator<T> {
  private val stack = ArrayDeque(roots.reversed())
  private val seen = HashSet<T>()

  abstract fun getChildren(t: T): MutableList<T>

  override fun hasNext(): Boolean {
    // A node can be pushed twice before its first visit, so visited copies are dropped here.
    while (stack.isNotEmpty() && stack.last() in seen) stack.removeLast()
    return stack.isNotEmpty()
  }

  override fun next(): T {
    if (!hasNext()) throw NoSuchElementException()
    val node = stack.removeLast()
    seen += node
    // Children go on in reverse so the first comes out next: children [a, b] yield a, then b.
    getChildren(node).asReversed().forEach { if (it !in seen) stack.addLast(it) }
    return node
  }
}

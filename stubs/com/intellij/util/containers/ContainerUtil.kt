// Stand-in for the IDE's collection helpers.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
  /**
   * Values are held strongly here, while the IDE's map holds them softly.
   */
  @JvmStatic fun <K : Any, V : Any> createSoftValueMap(): MutableMap<K, V> = ConcurrentHashMap()
  @JvmStatic fun <T> createConcurrentList(): MutableList<T> = CopyOnWriteArrayList()
  @JvmStatic fun <T> createConcurrentList(items: Collection<T>): MutableList<T> = CopyOnWriteArrayList(items)
}

fun <T : Any> MutableCollection<T>.addIfNotNull(element: T?) { if (element != null) add(element) }

fun <T> Collection<T>?.nullize(): Collection<T>? = if (this.isNullOrEmpty()) null else this

/** A list used as a stack. */
class Stack<T> : ArrayList<T>() {
  fun push(element: T) { add(element) }
  fun pop(): T = removeAt(size - 1)
  fun peek(): T = get(size - 1)
  fun empty(): Boolean = isEmpty()
}

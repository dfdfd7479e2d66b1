// Stand-in for the IDE's collection helpers.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
  @JvmStatic fun <K : Any, V : Any> createSoftValueMap(): MutableMap<K, V> = ConcurrentHashMap()
  @JvmStatic fun <T> createConcurrentList(): MutableList<T> = CopyOnWriteArrayList()
  @JvmStatic fun <T> createConcurrentList(items: Collection<T>): MutableList<T> = CopyOnWriteArrayList(items)
}
